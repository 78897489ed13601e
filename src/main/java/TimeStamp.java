/*
 * Shows the current date, optionally followed by the time, centred in the applet and redrawn every
 * half second. init reads applet parameters once into colours, a date format, a time format and a
 * font. start and stop only set or clear the die flag under the applet's lock, and start launches
 * a new run thread when none is alive. run sleeps, then calls repaint until it sees die set.
 * update draws paint's output into an offscreen image and copies it to the screen, and paint
 * rebuilds the text from getDateString and getTimeString each time.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Date;

public class TimeStamp extends Applet implements java.lang.Runnable
{
	String copyright = "Copyright 2006 - Example Corp.";
	int timeFormat;
	private final static int  TIME_NONE     = 0;
	private final static int  TIME_12HOUR   = 1;
	private final static int  TIME_24HOUR   = 2;

	int dateFormat;
	private final static int  DATE_NUMERIC  = 0;
	private final static int  DATE_SHORT    = 1;
	private final static int  DATE_LONG     = 2;

	Image buffer;
	Thread thread;
	boolean die;

	String months[][] = { { "Jan", "January" },
	                      { "Feb", "February" },
	                      { "Mar", "March" },
	                      { "Apr", "April" },
	                      { "May", "May" },
	                      { "Jun", "June" },
	                      { "Jul", "July" },
	                      { "Aug", "August" },
	                      { "Sep", "September" },
	                      { "Oct", "October" },
	                      { "Nov", "November" },
	                      { "Dec", "December" } };

	String days[][] = { { "Sun", "Sunday" },
	                    { "Mon", "Monday" },
	                    { "Tue", "Tuesday" },
	                    { "Wed", "Wednesday" },
	                    { "Thu", "Thursday" },
	                    { "Fri", "Friday" },
	                    { "Sat", "Saturday" } };

	String ampm[] = { "AM", "PM" };

	String fontMap[][] = { { "helv", "Helvetica" },
	                       { "cour", "Courier" },
	                       { "times", "TimesRoman" },
	                       { "symb", "Symbol" },
	                       { "dialog", "Dialog" } };


	/**
	 * If start follows stop within one sleep, the old thread is still alive and keeps looping
	 * because die is cleared again, so no second thread is created.
	 */
	public synchronized void start()
	{
		die = false;

		// a finished thread cannot be started again, so make a new one
		if (thread == null || !thread.isAlive())
		{
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stop()
	{
		die = true;
	}


	public void run()
	{
		while (true)
		{
			synchronized (this)
			{
				if (die)
				{
					if (thread == Thread.currentThread())
						thread = null;
					return;
				}
			}
			try
			{
				Thread.sleep(500); // update every half second
			}
			catch (InterruptedException e)
			{}
			repaint();
		}

	}

	public String getAppletInfo()
	{
		return copyright;
	}


	public void init()
	{

		super.init();

		setBackground(paramToColor("BGCOLOR", Color.white));
		setForeground(paramToColor("FGCOLOR", Color.black));

		// which date format to show
		dateFormat = getDateFormat();

		// are we showing the time ?
		timeFormat = getTimeFormat();

		setFont(new Font(getFontType(), getFontStyle(),
		                 paramToInt("FONT SIZE", 16)));

	}


	public String getDateString(int mode)
	{
		Date date = new Date();
		String dateStr = "";
		switch (mode)
		{

			case DATE_NUMERIC:
				// Column 0 of days and months holds short names and column 1 holds full names.
				// getDay counts from Sunday and getMonth from 0, so the month is shifted by one
				// only for numeric display, and getYear counts from 1900. Any other mode yields an
				// empty string.
				dateStr = days[date.getDay()][TIME_NONE] + " " +
				          get2Digit((date.getMonth() + 1)) + "/" +
				          get2Digit(date.getDate()) + "/" +
				          get2Digit((date.getYear() % 100));
				break;

			case DATE_SHORT:
				dateStr = days[date.getDay()][TIME_NONE] + " " +
				          months[date.getMonth()][TIME_NONE] + " " +
				          get2Digit(date.getDate()) + " " +
				          (date.getYear() + 1900);
				break;

			case DATE_LONG:
				dateStr = days[date.getDay()][TIME_12HOUR] + ", " +
				          months[date.getMonth()][TIME_12HOUR] + " " +
				          get2Digit(date.getDate()) + " " +
				          (date.getYear() + 1900);
				break;
		}

		return dateStr;
	}


	public String getTimeString(int mode)
	{
		if (mode == TIME_NONE)
			return "";

		String hourStr, minuteStr, secondStr;
		Date date = new Date();

		int hours = date.getHours();
		boolean am = hours < 12;

		// am is taken from the 24-hour value before conversion: hour 0 becomes 12 AM, 12 stays 12
		// PM, and 13 to 23 become 1 to 11. So 15:07:09 shows as 3:07:09 PM, or as 15:07:09 in
		// 24-hour mode.
		if (mode == TIME_12HOUR)
		{
			if (hours == 0)
				hours = 12;
			else
			if (hours > 12)
				hours -= 12;
		}

		hourStr = (mode == TIME_24HOUR) ? get2Digit(hours) : Integer.toString(hours);
		minuteStr = get2Digit(date.getMinutes());
		secondStr = get2Digit(date.getSeconds());

		String timeStr = hourStr + ":" + minuteStr + ":" + secondStr;
		if (mode == TIME_12HOUR)
			timeStr += " " + ((am) ? ampm[0] : ampm[1]);
		return timeStr;
	}


	/**
	 * Matches by substring of the lowercased parameter, and the first table row that matches wins,
	 * so 'Courier New' gives Courier. No match or no parameter gives Helvetica.
	 */
	private String getFontType()
	{
		String str = paramToString("FONT NAME", fontMap[0][0]).toLowerCase();

		for (int i = 0; i < fontMap.length; i++)
			if (str.indexOf(fontMap[i][0]) != -1)
				return fontMap[i][1];
		return fontMap[0][1];
	}


	/**
	 * Replaces the default clear-then-paint with drawing into an offscreen image, which is
	 * recreated whenever the applet size changes, so the screen is never cleared before the new
	 * frame is copied.
	 */
	public void update(Graphics g)
	{
		if (buffer == null ||
		    buffer.getWidth(null) != size().width ||
		    buffer.getHeight(null) != size().height)
			buffer = createImage(size().width, size().height);

		Graphics bg = buffer.getGraphics();
		paint(bg);
		bg.dispose();
		g.drawImage(buffer, 0, 0, null);
	}


	public void paint(Graphics g)
	{

		g.setColor(getBackground());
		g.fillRect(0, 0, size().width, size().height);

		g.setColor(getForeground());

		FontMetrics fm = g.getFontMetrics();
		int fontHeight = fm.getHeight();

		String output = getDateString(dateFormat);

		String timeTemp = getTimeString(timeFormat);
		if (timeTemp.length() > 0)
			output += " " + timeTemp;

		// Centres the text both ways: with height 40, font height 20 and ascent 15, the baseline
		// is at (40 - 20) / 2 + 15 = 25.
		g.drawString(output, (size().width - fm.stringWidth(output)) / 2,
		             (size().height - fm.getHeight()) / 2 + fm.getAscent());
	}


	private int getDateFormat()
	{

		String str = paramToString("DATE TYPE", "LONG");

		if (str.equalsIgnoreCase("SHORT"))
			return DATE_SHORT;

		if (str.equalsIgnoreCase("NUMERIC"))
			return DATE_NUMERIC;

		return DATE_LONG;
	}

	private int getTimeFormat()
	{
		timeFormat = TIME_NONE;

		String showTime = paramToString("SHOW TIME", "NO");

		if (showTime.equalsIgnoreCase("YES"))
		{
			// Only 'NO' in any case, or a missing parameter, keeps 12-hour time; any other value,
			// such as 'yes', selects 24-hour.
			if ((paramToString("MILITARY TIME", "NO")).equalsIgnoreCase("NO"))
				timeFormat = TIME_12HOUR;
			else
				timeFormat = TIME_24HOUR;
		}
		return timeFormat;
	}


	private int getFontStyle()
	{
		String str = paramToString("FONT STYLE", "PLAIN");

		int fontMode = Font.PLAIN;
		// PLAIN, BOLD and ITALIC are 0, 1 and 2, so 'Bold Italic' yields 3, both styles at once.
		if (str.toUpperCase().indexOf("BOLD") != -1)
			fontMode++;
		if (str.toUpperCase().indexOf("ITALIC") != -1)
			fontMode += 2;
		return fontMode;
	}


	private Color paramToColor( String name, Color def )
	{
		Color color = def;
		try
		{
			// Expects bare RRGGBB hex; a missing parameter or a '#' prefix throws, leaving the
			// default.
			color = new Color(Integer.parseInt(getParameter(name), 16));
		}
		catch (Exception e)
		{}
		return color;
	}


	private String paramToString( String name, String def)
	{
		String str = getParameter(name);
		if (str == null)
			str = def;
		return str;
	}


	private int paramToInt( String name, int def)
	{
		int val = def;
		try
		{
			val = Integer.parseInt(getParameter(name));
		}
		catch (Exception e)
		{}
		return val;
	}


	/**
	 * Pads single digits with a leading zero, so 7 becomes '07'.
	 */
	private String get2Digit(int val)
	{
		String str = Integer.toString(val);
		if (val < 10)
			str = "0" + str;
		return str;
	}

	public boolean mouseEnter(Event evt, int x, int y)
	{
		showStatus(getAppletInfo());
		return super.mouseEnter(evt, x, y);
	}

}
