/*
 * Computes a fixed-rate loan's monthly payment, total and average monthly interest, and payoff
 * time, in an applet with four input rows, a Calculate button and four read-only output rows. init
 * reads optional applet parameters into the colour and starting-value fields, then builds nine
 * right-aligned row panels in a nine-row grid and registers the applet as the button's listener.
 * Each button press runs actionPerformed, which parses the inputs with stringToDouble, validates
 * them, applies the amortisation formulas and passes the four results to setResults for
 * formatting. No state besides the widgets themselves carries over between presses.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

public class LoanCalculatorApplet extends Applet implements ActionListener {

    // starting values (can be overridden with applet parameters)
    private String defaultBackColor = "ffffff";
    private String defaultTextColor = "000000";

    /**
     * Starts empty, so pressing Calculate before an amount is typed parses to -1 and shows all
     * zeros, unless DEFAULT_AMOUNT supplies a value.
     */
    private String loanAmountValue = "";
    private String interestRateValue = "5.5";
    private String loanYearsValue = "30";
    private String additionalPaymentValue = "0";

    // colors
    Color backColor;
    /**
     * Set in init from BGCOLOR and FGCOLOR; the text colour goes only to the labels, while every
     * field and the button are set to black.
     */
    Color textColor;

    // panels for spacing
    Panel row1, row2, row3, row4, row5, row6, row7, row8, row9;

    // Calculate button
    Button calculateButton;
    
    // Labels and Fields
    TextField loanAmountField;
    TextField interestRateField;
    TextField loanYearsField;
    TextField additionalPaymentField;
    TextField monthlyPaymentField;
    TextField totalInterestField;
    TextField monthlyInterestField;
    TextField actualYearsField;
    Label loanAmountLabel;
    Label interestRateLabel;
    Label loanYearsLabel;
    Label additionalPaymentLabel;
    Label monthlyPaymentLabel;
    Label totalInterestLabel;
    Label monthlyInterestLabel;
    Label actualYearsLabel;

    // parameter value being read in init()
    private String temp;

    /**
     * Recomputes everything from the current field text on each press, so any input may be edited
     * between presses.
     */
    public void actionPerformed(ActionEvent event) {

        // stringToDouble returns -1 for unparsable text, so the single check below catches both
        // bad text and out-of-range numbers; rejecting a zero rate also keeps monthlyRate away
        // from zero in the divisions below.
        double actualYears = 0;
        double loanAmount = 0;
        double interestRate = 0;
        double loanYears = 0;
        double additionalPayment = 0;

        // Parse the fields, allowing for commas, '$', '%' and leading/trailing spaces
        loanAmount = stringToDouble(loanAmountField.getText().trim());
        interestRate = stringToDouble(interestRateField.getText().trim());
        loanYears = stringToDouble(loanYearsField.getText().trim());
        additionalPayment = stringToDouble(additionalPaymentField.getText().trim());

        // validate values.  The additional payment can be zero.
        if ((loanAmount <= 0) || (interestRate <= 0) || (loanYears <= 0) || (additionalPayment < 0)) {
            // reset all output fields to zero if we don't have valid values
            setResults(0, 0, 0, 0);
            return;
        }

        // Worked example: 100000 at 6% over 30 years with no extra gives monthlyRate 0.005, a
        // payment of about 599.55, effectiveYears (a month count) of 360, a total cost of about
        // 215838, interest of about 115838 and 30 years. Adding 100 a month raises the payment to
        // 699.55, and the log formula shortens payoff to about 251.5 months, or 20.96 years.
        double monthlyRate, monthlyPayment, monthlyInterest, effectiveYears, totalCost, interestAmount;

        // monthly interest rate is the yearly percentage divided by 12 months and by 100
        monthlyRate = (interestRate / (12 * 100));

        // Remember, due to finite precision errors on digital computers, all calculations
        // should be done with floating point numbers and only truncated down to 2-3 decimal
        // places when displaying them.  Otherwise you will lose precision.

        // payment = additional + amount * rate / (1 - (1 + rate)^(-months))
        monthlyPayment = additionalPayment + (loanAmount * (monthlyRate / (1 - Math.pow((1 + monthlyRate), (0 - (loanYears * 12))))));

        // number of months needed to pay off the loan at this monthly payment
        effectiveYears = -(Math.log(1 - ((monthlyRate * loanAmount) / monthlyPayment)) / Math.log(1 + monthlyRate));

        // total amount paid over the life of the loan
        totalCost = effectiveYears * monthlyPayment;

        // total interest paid, and that interest averaged per month
        interestAmount = totalCost - loanAmount;
        // The log argument stays between 0 and 1 because the payment always exceeds monthlyRate *
        // loanAmount here: the amortisation denominator is below 1 and the additional payment is
        // not negative. In the example, 115838 / 360 gives about 321.77.
        monthlyInterest = interestAmount / effectiveYears;

        // convert the number of months to years
        actualYears = effectiveYears / 12;

        // show results
        setResults(monthlyPayment, interestAmount, monthlyInterest, actualYears);

    }

    public String getAppletInfo() {
        return "LoanCalculatorApplet v2005.04.08 by Sample Author";
    }

    /**
     * One row per parameter that init reads, giving its name, type and description in the form the
     * Applet API defines for this method.
     */
    public String[][] getParameterInfo() {
        String[][] info = {
            {"BGCOLOR",                 "String",   "color of background in RRGGBB format"},
            {"FGCOLOR",                 "String",   "color of text in RRGGBB format"},
            {"DEFAULT_AMOUNT",          "double",   "Default value for Loan Amount field"},
            {"DEFAULT_RATE",			"double",   "Default value for Interest Rate field"},
            {"DEFAULT_YEARS",           "double",   "Default value for Loan Length field"},
            {"DEFAULT_ADDITIONAL",      "double",   "Default value for Additional Payment field"}
        };
        return info;
    }

    /**
     * Parameters must be read before the widgets are built, because each input TextField takes its
     * starting text from these values and each label takes its colour from textColor.
     */
    public void init() {

        super.init();

        // Width of every text field, in character columns.
        int columns = 9;

        // read applet parameters, falling back to the defaults
        temp = getParameter("BGCOLOR");
        if (temp == null) {
            temp = defaultBackColor;
        }
        // stringToColor yields null when the text is not valid hexadecimal.
        backColor = stringToColor(temp);

        temp = getParameter("FGCOLOR");
        if (temp == null) {
            temp = defaultTextColor;
        }
        textColor = stringToColor(temp);

        temp = getParameter("DEFAULT_AMOUNT");
        if (temp != null) {
            loanAmountValue = temp;
        }
        
        temp = getParameter("DEFAULT_RATE");
        if (temp != null) {
            interestRateValue = temp;
        }
        
        temp = getParameter("DEFAULT_YEARS");
        if (temp != null) {
            loanYearsValue = temp;
        }
        
        temp = getParameter("DEFAULT_ADDITIONAL");
        if (temp != null) {
            additionalPaymentValue = temp;
        }

        // Nine grid rows, one for each row panel added at the end in top-to-bottom order.
        setLayout(new GridLayout(9, 1));

        setBackground(backColor);
        addNotify();

        // row panels
        row1 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row2 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row3 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row4 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row5 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row6 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row7 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row8 = new Panel(new FlowLayout(FlowLayout.RIGHT));
        row9 = new Panel(new FlowLayout(FlowLayout.RIGHT));

        // Input fields
        loanAmountLabel = new Label("Loan amount ($):", Label.RIGHT);
        loanAmountLabel.setForeground(textColor);
        loanAmountField = new TextField(loanAmountValue, columns);
        loanAmountField.setForeground(Color.black);

        interestRateLabel = new Label("Interest rate (%):", Label.RIGHT);
        interestRateLabel.setForeground(textColor);
        interestRateField = new TextField(interestRateValue, columns);
        interestRateField.setForeground(Color.black);

        loanYearsLabel = new Label("Term (years):", Label.RIGHT);
        loanYearsLabel.setForeground(textColor);
        loanYearsField = new TextField(loanYearsValue, columns);
        loanYearsField.setForeground(Color.black);

        additionalPaymentLabel = new Label("Additional payment ($):", Label.RIGHT);
        additionalPaymentLabel.setForeground(textColor);
        additionalPaymentField = new TextField(additionalPaymentValue, columns);
        additionalPaymentField.setForeground(Color.black);

        // Calculate button
        calculateButton = new Button("Calculate");
        calculateButton.setForeground(Color.black);

        // Output fields are read-only
        monthlyPaymentLabel = new Label("Monthly payment ($):", Label.RIGHT);
        monthlyPaymentLabel.setForeground(textColor);
        monthlyPaymentField = new TextField("", columns);
        monthlyPaymentField.setForeground(Color.black);
        monthlyPaymentField.setEditable(false);

        totalInterestLabel = new Label("Total interest ($):", Label.RIGHT);
        totalInterestLabel.setForeground(textColor);
        totalInterestField = new TextField("", columns);
        totalInterestField.setForeground(Color.black);
        totalInterestField.setEditable(false);

        monthlyInterestLabel = new Label("Monthly interest ($):", Label.RIGHT);
        monthlyInterestLabel.setForeground(textColor);
        monthlyInterestField = new TextField("", columns);
        monthlyInterestField.setForeground(Color.black);
        monthlyInterestField.setEditable(false);

        actualYearsLabel = new Label("Number of years:", Label.RIGHT);
        actualYearsLabel.setForeground(textColor);
        actualYearsField = new TextField("", columns);
        actualYearsField.setForeground(Color.black);
        actualYearsField.setEditable(false);

        // add all the controls
        row1.add(loanAmountLabel);
        row1.add(loanAmountField);

        row2.add(interestRateLabel);
        row2.add(interestRateField);

        row3.add(loanYearsLabel);
        row3.add(loanYearsField);

        row4.add(additionalPaymentLabel);
        row4.add(additionalPaymentField);

        row5.add(calculateButton);
        // The applet itself handles the press through actionPerformed.
        calculateButton.addActionListener(this);

        row6.add(monthlyPaymentLabel);
        row6.add(monthlyPaymentField);

        row7.add(totalInterestLabel);
        row7.add(totalInterestField);

        row8.add(monthlyInterestLabel);
        row8.add(monthlyInterestField);

        row9.add(actualYearsLabel);
        row9.add(actualYearsField);

        add(row1);
        add(row2);
        add(row3);
        add(row4);
        add(row5);
        add(row6);
        add(row7);
        add(row8);
        add(row9);

    }

    public void paint(Graphics g) {

        int pw = getSize().width;	// panel width
        int ph = getSize().height;	// panel height

    }

    /**
     * Uses the default locale's currency and number styles. actionPerformed also calls it with
     * zeros to overwrite earlier results after invalid input. For example, 20.958 years shows as
     * 20.96.
     */
    public void setResults(double monthly, double total, double interest, double years) {

        // Displays as dollars
        NumberFormat curr = NumberFormat.getCurrencyInstance();
        // as a decimal value with at most two fraction digits (for # yrs)
        NumberFormat numb = NumberFormat.getInstance();
        numb.setMaximumFractionDigits(2);

        monthlyPaymentField.setText(curr.format(monthly));
        totalInterestField.setText(curr.format(total));
        monthlyInterestField.setText(curr.format(interest));
        actualYearsField.setText(numb.format(years));

    }

    /**
     * Accepts RRGGBB hex with an optional '#' or '0x' prefix, so '#ff8000' gives red 255, green
     * 128, blue 0. Any failure, including a null string, is caught and returns null.
     */
    Color stringToColor(String s) {
        try {
            if (s.startsWith("#")) {
                s = s.substring(1);
            } else if (s.startsWith("0x")) {
                s = s.substring(2);
            }
            return new Color(Integer.parseInt(s, 16));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops every comma, '$' and '%' anywhere in the text and parses the rest, so '$1,250.50'
     * becomes 1250.5 and '5.5%' becomes 5.5. Empty or otherwise unparsable text returns -1, which
     * the validation in actionPerformed rejects for every field.
     */
    public double stringToDouble(String str) {

        double ret;
        StringBuffer numBuff = new StringBuffer();
        char digit;

        for (int i = 0; i < str.length(); i++) {
            digit = str.charAt(i);
            if ((digit != ',') && (digit != '$') && (digit != '%')) {
                numBuff.append(digit);
            }
        }

        try {
            ret = Double.parseDouble(numBuff.toString());
        } catch (NumberFormatException e) {
            ret = -1;
        }

        return ret;

    }

}
