/*
 * Turns a parsed HTML element tree into an HTMLPage layout made of rows, text runs, images, form
 * controls, tables and absolutely positioned layers. A public process call creates the page, a
 * current row and a current text run, then walks the tree through process(Node). That method sends
 * comments wrapped in $ or # to processProcessingInstruction, appends text to the current run, and
 * routes elements to table, div, form-control handlers or to processOpen, processChildren and
 * processClose. Instance fields carry pending state from an instruction to the next matching
 * image, input or table. Table cells and layers are built by fresh processors that share the
 * context and the Attributes object.
 */
package com.yahoo.sitebuilder.html;

import com.yahoo.sitebuilder.ImportContext;
import com.yahoo.sitebuilder.Util;
import com.yahoo.sitebuilder.elements.Element;
import com.yahoo.sitebuilder.elements.SelectElement;
import com.yahoo.sitebuilder.elements.TableElement;
import com.yahoo.sitebuilder.elements.TextElement;
import com.yahoo.sitebuilder.io.FilestoreException;
import com.yahoo.sitebuilder.io.ServerFile;
import com.yahoo.sitebuilder.site.Asset;
import com.yahoo.sitebuilder.site.ImageAsset;
import com.yahoo.sitebuilder.site.PageAsset;
import com.yahoo.sitebuilder.site.Site;
import com.yahoo.sitebuilder.site.SoundAsset;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one mutable walk state. Each public process call resets result, base, currentRow and
 * currentText, but not the pending fields, which carry over until an element consumes them.
 */
class HTMLProcessor {
	private URL base;
	private HTMLPage result;
	/**
	 * Row being filled. newRow appends it to the page and starts a fresh one.
	 */
	private HTMLRow currentRow;
	/**
	 * Text run collecting inline HTML markup. newText closes it into currentRow and starts another
	 * with the current textMargin.
	 */
	private HTMLText currentText;
	/**
	 * Margin given to each new HTMLText. The text instruction changes it, and it goes back to the
	 * default after every DIV and every table cell.
	 */
	private Insets textMargin = TextElement.DEFAULT_MARGIN;
	/**
	 * Set by the table, merlinTable, product and form instructions. The next processTable reads it
	 * and clears it.
	 */
	private boolean preserveTable;
	/**
	 * When non-null, the next table becomes an HTMLProduct. processTable clears it afterwards.
	 */
	private String productId;
	/**
	 * Non-null only after a form instruction, which stops a FORM tag from replacing formAction and
	 * formMethod. processTable sets it back to null.
	 */
	private String formEmail;
	private String formConfirmPage;
	private String formErrorPage;
	private String formAction;
	private String formMethod;
	/**
	 * Set by the required instructions and consumed by the next text field or text area, which
	 * then resets both this field and requiredMessage.
	 */
	private boolean required;
	private String requiredMessage;
	/**
	 * Pending image assets from the img and mouseOver instructions. The next IMG outside a text
	 * span takes them and nulls them.
	 */
	private ImageAsset imageAsset;
	private ImageAsset mouseOverImageAsset;
	/**
	 * Background image from the background instruction, applied and cleared when BODY is opened.
	 */
	private ImageAsset backgroundAsset;
	/**
	 * Markup gathered verbatim between a begin and end htmlBefore, htmlInside or htmlAfter
	 * instruction while capturing is true.
	 */
	private StringBuffer captured = new StringBuffer();
	private boolean capturing;
	/**
	 * Set by BR. While it is set, the next newText ends the row instead of only closing the text
	 * run. Non-blank text clears it.
	 */
	private boolean sawBR;
	/**
	 * One entry per open SPAN. TRUE marks class="text", and while any TRUE is present, inText()
	 * makes tables and images become inline markup.
	 */
	private Stack<Boolean> spanStack = new Stack<Boolean>();
	/**
	 * Set by the storeViewCart instruction so that the next IMG becomes an HTMLStoreViewCart. That
	 * image then clears it.
	 */
	private boolean processViewCart = false;
	/**
	 * While either flag is set, raw HTML nodes are stored as the page's html-before or html-after
	 * instead of being added as code blocks.
	 */
	private boolean processPageHtmlBefore = false;
	private boolean processPageHtmlAfter  = false;
	/**
	 * Supplies local and remote root paths and the local flag. It is passed on unchanged to the
	 * nested processors for cells and layers.
	 */
	ImportContext context;
	
	HTMLProcessor( ImportContext context ) {
            this.context = context;
        }

	public HTMLPage process(HTMLElement document, URL base) {
		return process(document,base,false);
	}

	public HTMLPage process(HTMLElement document, URL base, boolean trusted) {
		// Default minimum page size is 760 by 3000.
		return process(document,base,trusted,new Dimension(760,3000));
	}

	public HTMLPage process(
		HTMLElement document,
		URL base,
		boolean trusted,
		Dimension minimumSize)
	{
		// A fresh Attributes object means no formatting, link or lock state is open at the start.
		return process(document,base,trusted,minimumSize,new Attributes());
	}

	public HTMLPage process(
		HTMLElement document,
		URL base,
		boolean trusted,
		Dimension minimumSize,
		Attributes attributes)
	{
		// Resets per-document state, but pending fields such as imageAsset or preserveTable are
		// left as they are.
		result = new HTMLPage();
		result.setTrusted(trusted);
		result.setMinimumSize(minimumSize.width,minimumSize.height);
		this.base = base;
		currentRow = new HTMLRow(attributes);
		currentText = new HTMLText(textMargin,attributes);
		// The root element itself goes through process, so its own start and end handling (for
		// example HTML or BODY) runs.
		process(document,attributes);
		// The last text run and row are still open after the walk. Without these two adds,
		// trailing content would be lost.
		currentRow.add(currentText);
		result.add(currentRow);
		// Positioning runs through Util.invokeAndWait, so the page is laid out before it is
		// returned.
		Util.invokeAndWait( new Runnable() {
			public void run() {
                                // Layout width is never below 760. A minimum width of 500 lays out
                                // at 760, and 900 stays 900.
                                result.position(0, 0, Math.max(760, result.getMinimumWidth()));
			}
		});
		return result;
	}

	/**
	 * Like process, but only the element's children are walked, so the container's own open and
	 * close handling is skipped. No minimum size is set, and the layout width is the page's own
	 * minimum width with no 760 floor. processDiv uses this for layers.
	 */
	public HTMLPage processChildren(
		HTMLElement document,
		URL base,
		boolean trusted,
		Attributes attributes)
	{
		result = new HTMLPage();
		result.setTrusted(trusted);
		this.base = base;
		currentRow = new HTMLRow(attributes);
		currentText = new HTMLText(textMargin,attributes);
		processChildren(document,attributes);
		currentRow.add(currentText);
		result.add(currentRow);
		Util.invokeAndWait( new Runnable() {
			public void run() {
				result.position(0,0,result.getMinimumWidth());
			}
		});
		return result;
	}

	/**
	 * Ends the current text run. After a BR it calls newRow instead; newRow calls newText again,
	 * and because sawBR is already cleared that second call closes the text, so the recursion
	 * stops after one level.
	 */
	private void newText(Attributes attributes) {
		if (sawBR) {
			sawBR = false;
			newRow(attributes);
		} else {
			// Pages whose isTrusted flag is false get a 4 pixel potential spacer between the
			// previous object and this text when the text ends in whitespace. No spacer is added
			// if the row is empty or already ends with a spacer.
			if (
				!result.isTrusted() &&
					currentRow.getChildCount() > 0 &&
					!(currentRow.getChild(currentRow.getChildCount()-1) instanceof HTMLSpacer) &&
					currentText.containsTrailingWhiteSpace())
			{
				currentRow.add(new PotentialHTMLSpacer(4,0,attributes));
			}
			// The closing code from the attributes is appended before the run is stored, then a
			// new run starts with the same attributes.
			currentText.append(attributes.getClosingCode());
			currentRow.add(currentText);
			currentText = new HTMLText(textMargin,attributes);
		}
	}

	/**
	 * The closed row is added to the page even when it holds nothing.
	 */
	private void newRow(Attributes attributes) {
		newText(attributes);
		result.add(currentRow);
		currentRow = new HTMLRow(attributes);
	}

	/**
	 * Clearing the buffer here means a second begin discards whatever an earlier capture left
	 * behind.
	 */
	private void startCapture() {
		capturing = true;
		captured.setLength(0);
	}

	private String endCapture() {
		capturing = false;
		return captured.toString();
	}

	/**
	 * Central dispatcher. In capture mode, only $ and # instructions are still executed, so the
	 * matching end instruction can stop the capture; everything else is copied as markup.
	 */
	private void process(Node node, Attributes attributes) {
		if (capturing) {
			if (node instanceof Comment) {
				String comment = ((Comment)node).getContents();
				// An instruction is a comment whose contents start and end with the same marker.
				// The comment "$img a$" gives the instruction "img a".
				if (
					comment.startsWith("$") && comment.endsWith("$") ||
						comment.startsWith("#") && comment.endsWith("#"))
				{
					processProcessingInstruction(
						comment.substring(1,comment.length()-1),
						attributes);
				} else {
					captured.append(node.toString());
				}
			} else if (node instanceof HTMLElement) {
				HTMLElement element = (HTMLElement)node;
				captured.append(element.getStartTag());
				// The end tag is added only if capture is still on after the children, because the
				// end instruction may sit inside this element.
				if (!element.isEmptyTag()) {
					processChildren(element,attributes);
					if (capturing) {
						captured.append(element.getEndTag());
					}
				}
			} else {
				captured.append(node.toString());
			}
		} else {
			if (node instanceof Comment) {
				String comment = ((Comment)node).getContents();
				if (
					comment.startsWith("$") && comment.endsWith("$") ||
						comment.startsWith("#") && comment.endsWith("#"))
				{
					processProcessingInstruction(
						comment.substring(1,comment.length()-1),
						attributes);
				}
			} else if (node instanceof TextNode) {
				String text = ((TextNode)node).getText();
				// Whitespace-only text leaves a pending BR row break in place. Any other text
				// cancels it.
				if (!HTMLText.isEmpty(text)) {
					sawBR = false;
				}
				currentText.append(text);
			} else if (node instanceof ScriptNode) {
				// Quietly ignore scripts...
			} else if (node instanceof RawHTMLNode) {
				// Inside begin/end pageHtmlBefore or pageHtmlAfter, raw HTML becomes page-level
				// markup. Otherwise the text run is closed and the HTML is added as an HTMLCode
				// object.
				if (processPageHtmlBefore) {
					result.setHtmlBefore(((RawHTMLNode)node).getHTML());
				}
				else if (processPageHtmlAfter) {
					result.setHtmlAfter(((RawHTMLNode)node).getHTML());
				}
				else {
					newText(attributes);
					currentRow.add(
						new HTMLCode(((RawHTMLNode)node).getProperties(),
							((RawHTMLNode)node).getHTML(),
							attributes));
				}
			} else {
				HTMLElement element = (HTMLElement)node;
				// A TABLE inside a class="text" span is not laid out as a table. It falls through
				// to processOpen and is written as inline markup.
				if (element.getName() == "TABLE" && !inText()) {
					processTable(element,attributes);
				} else if (element.getName() == "TITLE") {
					processTitle(element,attributes);
				// The layer containers of a centred page ("root") and of a table cell ("root" and
				// the cell's number) are read through: the layers in them belong to the page or cell.
				} else if (element.getName() == "DIV" && !String.valueOf(element.getAttribute("id")).matches("root\\d*")) {
					processDiv(element,attributes);
				} else if (element.getName() == "TEXTAREA") {
					processTextArea(element,attributes);
				} else if (element.getName() == "SELECT") {
					processSelect(element,attributes);
				} else {
					processOpen(element,attributes);
					processChildren(element,attributes);
					processClose(element,attributes);
				}
			}
		}
	}

	/**
	 * Returns the object most recently added to the row, or the open text run when the row is
	 * still empty. The end htmlAfter instruction uses it.
	 */
	private HTMLObject getLastObject() {
		if (currentRow.getChildCount() != 0) {
			return currentRow.getChild(currentRow.getChildCount()-1);
		}
		return currentText;
	}

	/**
	 * With an active site, the ID is parsed by the site. If that fails and the ID contains ":/",
	 * the local root path is spliced in after the colon and the ID is parsed again. With local
	 * root "/home/site", "x:/a.gif" becomes "x:/home/site/a.gif".
	 */
	private Asset parseAssetID(String assetID) {
                Site site = Site.getActiveSite();
                if ( site != null ) {
                    Asset result = site.parseAssetID( assetID );
                    if ( result == null ) {
                        int index = assetID.indexOf( ":/" );
                        if ( index != -1 ) {
                            String localRoot = context.getLocalRootPath();
                            // A trailing slash is added so the root joins the rest of the ID with
                            // exactly one separator.
                            if ( !localRoot.endsWith( "/" ) ) {
                                localRoot += "/";
                            }
                            assetID = assetID.substring(0, index + 1 ) + localRoot + assetID.substring(index+2);
                        }
                        result = site.parseAssetID( assetID );
                    }
                    return result;
                }
                // Without an active site, the text two characters past the first colon is imported
                // as an image URL, so "x:/a.gif" imports "a.gif".
                return Importer.importImageURL(
                    null,
                    assetID.substring(assetID.indexOf(":")+2),
                    false,
                    null );
	}

	/**
	 * Handles one instruction by its prefix. Equality tests are checked before the matching prefix
	 * tests, for example "required" before "required ". Instructions that match nothing are
	 * ignored. Many branches only record pending state for a later element; others call newText so
	 * the text that follows picks up changed attributes.
	 */
	private void processProcessingInstruction(String contents, Attributes attributes) {
		if (contents.startsWith("img ")) {
			String assetID = contents.substring("img ".length());
			Asset asset = parseAssetID(assetID);
			// Assets of any other type are ignored, and a previous pending image is kept.
			if (asset instanceof ImageAsset) {
				imageAsset = (ImageAsset)asset;
			}
		} else if (contents.startsWith("imageText ")) {
			String text = contents.substring("imageText ".length());
			if (!HTMLText.isEmpty(text)) {
				sawBR = false;
			}
			currentText.append(text);
			currentText.setRenderedAsImage(true);
		} else if (contents.startsWith("imageTextFile ")) {
			String assetID = contents.substring("imageTextFile ".length());
			// The parsed asset is cast directly, so the ID must name an image asset or resolve to
			// null.
			currentText.setImageAsset((ImageAsset)Site.getActiveSite().parseAssetID(assetID));
		} else if (contents.startsWith("background ")) {
			String assetID = contents.substring("background ".length());
			Asset asset = Site.getActiveSite().parseAssetID(assetID);
			if (asset instanceof ImageAsset) {
				backgroundAsset = (ImageAsset)asset;
			}
		} else if (contents.startsWith("begin locked ")) {
			String lockedString = contents.substring("begin locked ".length());
			if (lockedString.startsWith("[") && lockedString.endsWith("]")) {
				lockedString = lockedString.substring(1,lockedString.length()-1);
			}
			Set<Element.Feature> locked = new HashSet<Element.Feature>();
			StringTokenizer st = new StringTokenizer(lockedString,", \t");
			while (st.hasMoreTokens()) {
				locked.add(Element.Feature.fromString(st.nextToken()));
			}
			locked.remove(null);
			attributes.setLocked(locked);
			// Closing the run here makes the text that follows start under the new lock set.
			newText(attributes);
		} else if (contents.equals("end locked")) {
			attributes.setLocked(null);
		} else if (contents.startsWith("template ")) {
			String assetID = contents.substring("template ".length());
			Asset asset = Site.getActiveSite().parseAssetID(assetID);
			if (asset instanceof PageAsset) {
				result.setBaseTemplate((PageAsset)asset);
			}
		} else if (contents.startsWith("maxTemplateID ")) {
			// A non-numeric value is printed and otherwise ignored.
			try {
				result.setMaxTemplateID(
					Integer.parseInt(
						contents.substring("maxTemplateID ".length())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (contents.startsWith("addOn ")) {
			// The rest of the instruction is read as properties and added as an add-on at 0,0
			// after the current text is closed.
			String addOnData = contents.substring("addOn ".length());
			try {
				Map<String, String> properties = Util.loadProperties(new ByteArrayInputStream(addOnData.getBytes()));
				newText(attributes);
				currentRow.add(new HTMLAddOn(properties,0,0,attributes));
			} catch (IOException e) {
				Util.reportException(e);
			}
		} else if (contents.startsWith("media ")) {
			// The whole instruction is parsed as an element, and its attributes build the media
			// object. It is added to the row without closing the current text.
			HTMLElement element = HTMLDocument.parseHTMLElement(contents);
			currentRow.add(new HTMLMedia(element.getAttributes()));
		} else if (contents.startsWith("bgsound ")) {
			// The asset attribute wins. Otherwise, for a remote context whose root URL prefixes
			// the url, the existing asset is looked up by relative path: root R and url "R/s.mid"
			// give "/s.mid". Any other url is imported into Site.SOUND_PATH.
			HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
			Asset asset = null;
			String assetID = element.getAttribute("asset");
			if (assetID != null) {
				asset = Site.getActiveSite().parseAssetID(assetID);
			} else {
				String assetURL = element.getAttribute("url");
				if (assetURL != null) {
					try {
						String rootURL = "";
						try {
							// If the root cannot be read, rootURL stays empty and the url is
							// imported instead of looked up.
							rootURL = context.getRemoteRootPath().getURL().toString();
						}
						catch ( FilestoreException ignore ) {
						}
						if ( !context.isLocal() && rootURL.length() > 0 && assetURL.startsWith( rootURL ) ) {
							String relPath = assetURL.substring( rootURL.length() );
							if (!relPath.startsWith( "/" ) ) {
								relPath = "/" + relPath;
							}
							asset = Site.getActiveSite().getAsset( relPath );
						}
						else {
							asset = Site.getActiveSite().importAsset(new URL(assetURL),Site.SOUND_PATH+"/",null);
						}
					} catch (MalformedURLException e) {
					}
				}
			}
      // Only a sound asset is applied. Looping is on only when the loop attribute is exactly
      // "true".
      if (asset != null && asset instanceof SoundAsset) {
				result.setBackgroundSoundAsset((SoundAsset)asset);
				result.setBackgroundSoundLoop("true".equals(element.getAttribute("loop")));
      }
		} else if (contents.startsWith("text ")) {
			// margin holds four integers in Insets order: top, left, bottom, right. It affects the
			// text run that newText creates next and later ones.
			HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
			String margin = element.getAttribute("margin");
			if (margin != null) {
				int values[] = Util.toIntArray(margin);
				textMargin = new Insets(values[0],values[1],values[2],values[3]);
			}
			newText(attributes);
		} else if (contents.equals("table") || contents.equals("merlinTable") && Util.merlin) {
			preserveTable = true;
		} else if (contents.startsWith("emptyImg ")) {
			// The rest of the instruction becomes the attributes of a synthetic img tag, which
			// goes through processOpen like a real IMG.
			HTMLElement element = HTMLDocument.parseHTMLElement("<img " + contents.substring("emptyImg ".length()) + ">");
			processOpen(element,attributes);
		} else if (contents.startsWith("product ")) {
			preserveTable = true;
			productId = contents.substring("product ".length());
		} else if (contents.startsWith("form ")) {
			// Two layouts are accepted, without and with a formEmail value; in both, that value is
			// discarded and formEmail is set to the empty string. A match makes the next table an
			// HTMLForm that posts to the default form URL message. Other text is reported on
			// standard error.
			Pattern pattern = Pattern.compile("form formConfirmPage=\"([^\"]*)\" formErrorPage=\"([^\"]*)\" defaultURL=\"([^\"]+)\"");
			Matcher m = pattern.matcher(contents);
			if( m.matches() ) {
				preserveTable = true;
				formEmail = "";
				formConfirmPage = m.group(1);
				formErrorPage = m.group(2);
				formAction = Util.msg("default.form.url");
				formMethod="post";
			}
			else {
				pattern = Pattern.compile("form formEmail=\"([^\"]*)\" formConfirmPage=\"([^\"]*)\" formErrorPage=\"([^\"]*)\" defaultURL=\"([^\"]+)\"");
				m = pattern.matcher(contents);
				if( m.matches() ) {
					preserveTable = true;
					formConfirmPage = m.group(2);
					formEmail = "";
					formErrorPage = m.group(3);
					formAction = Util.msg("default.form.url");
					formMethod="post";
				}
				else System.err.println("pattern mismatch: " + contents);
			}
		} else if (contents.equals("required")) {
			required = true;
			requiredMessage = null;
		} else if (contents.startsWith("required ")) {
			required = true;
			HTMLElement element = HTMLDocument.parseHTMLElement(contents);
			requiredMessage = element.getAttribute("MESSAGE");
		} else if (contents.startsWith("formEmail=")) {
			// Sets the page's form settings directly instead of pending fields. A leading
			// "mailto:" is dropped, so "mailto:X" is stored as "X". Non-matching text is ignored
			// silently.
			Pattern pattern = Pattern.compile("formEmail=\"(?:mailto:)?([^\"]*)\" formConfirmPage=\"([^\"]*)\" formErrorPage=\"([^\"]*)\" defaultURL=\"([^\"]+)\"");
			Matcher m = pattern.matcher(contents);
			if( m.matches() ) {
				result.setFormEmail( m.group(1) );
				result.setFormConfirmPage( m.group(2) );
				result.setFormErrorPage( m.group(3) );
				result.setFormAction( Util.msg("default.form.url") );
				result.setFormMethod("POST");
			}
		}
                else if (contents.startsWith("navbar ")) {
			// The body uses java.util.Properties syntax, for example "key=value" lines, and
			// becomes a navbar at 0,0 after the text run is closed.
			String navbarData = contents.substring("navbar ".length());
			Properties properties = new Properties();
			try {
				properties.load(new ByteArrayInputStream(navbarData.getBytes()));
				newText(attributes);
				currentRow.add(new HTMLNavbar(properties,0,0,attributes));
			} catch (IOException e) {
				Util.reportException(e);
			}
		}
                else if (contents.startsWith("storeViewCart ")) {
                        // Only the flag is set; the next IMG outside a text span reads and clears
                        // it.
                        processViewCart = true;
                }

                else if (contents.startsWith("navbarPlaceholder ")) {
			String navbarData = contents.substring("navbarPlaceholder ".length());
			Properties properties = new Properties();
			try {
				properties.load(new ByteArrayInputStream(navbarData.getBytes()));
				newText(attributes);
				currentRow.add(new HTMLNavbarPlaceholder(properties,0,0,attributes));
			} catch (IOException e) {
				Util.reportException(e);
			}
		}
                else if (contents.equals("emptyText")) {
			// Closes the current run and adds an empty text object with the current margin.
			newText(attributes);
			currentRow.add(new HTMLEmptyText(textMargin,attributes));
		}
                else if (contents.startsWith("mouseOver ")) {
			String assetID = contents.substring("mouseOver ".length());
			Asset asset =
                            Site.getActiveSite().parseAssetID(assetID);
			if (asset instanceof ImageAsset) {
				mouseOverImageAsset = (ImageAsset)asset;
			}
		}
                else if (contents.startsWith( "page size " ) ) {
                        String size = contents.substring( "page size ".length() );
                        Pattern sizePattern = Pattern.compile("\\s*(\\d+)\\s*,?\\s*(\\d+)\\s*");
                        Matcher sizeMatcher = sizePattern.matcher(size);
                        if ( sizeMatcher.matches() ) {
                                int width  = Integer.parseInt( sizeMatcher.group(1) );
                                int height = Integer.parseInt( sizeMatcher.group(2) );
				result.setMinimumSize( width, height );
                        }
		}
                else if ( contents.equals( "centered" ) ) {
			result.setCentered(true);
		}
                else if ( contents.startsWith("fontFamily ") ) {
			result.setFontFamily(contents.substring("fontFamily ".length()));
		}
		else if ( contents.startsWith("fontSize ") ) {
			// A non-numeric size is ignored.
			try {
				result.setFontSize(Integer.parseInt(contents.substring("fontSize ".length())));
			} catch (NumberFormatException e) {
			}
		}
                else if (contents.startsWith("name ")) {
			// newText after the change makes later text carry the name. "end name" clears it the
			// same way.
			attributes.setName(contents.substring("name ".length()));
			newText(attributes);
		}
                else if (contents.equals("end name")) {
			attributes.setName(null);
			newText(attributes);
		}
                else if (contents.equals("begin htmlBefore")) {
			// From here until "end htmlBefore", nodes are copied into the capture buffer instead
			// of being laid out.
			startCapture();
		}
                else if (contents.equals("end htmlBefore")) {
			attributes.setHtmlBefore(endCapture());
			newText(attributes);
		}
                else if (contents.equals("begin htmlInside")) {
			startCapture();
		}
                else if (contents.equals("end htmlInside")) {
			attributes.setHtmlInside(endCapture());
			newText(attributes);
		}
                else if (contents.startsWith("htmlInside ")) {
			String htmlInside = contents.substring("htmlInside ".length());
			attributes.setHtmlInside(htmlInside);
			newText(attributes);
		}
                else if (contents.equals("begin htmlAfter")) {
			startCapture();
		}
                else if (contents.equals("end htmlAfter")) {
			// Captured markup is attached to the object just emitted and also kept in the
			// attributes for what follows.
			String htmlAfter = endCapture();
			getLastObject().setHtmlAfter(htmlAfter);
			attributes.setHtmlAfter(htmlAfter);
			newText(attributes);
		}
                else if (contents.equals("begin pageHtmlBefore")) {
			// Only toggles the flag. process(Node) sends raw HTML nodes to the page while it is
			// set.
			processPageHtmlBefore = true;
		}
                else if (contents.equals("end pageHtmlBefore")) {
			processPageHtmlBefore = false;
		}
                else if (contents.startsWith("pageHtmlInside ")) {
			String htmlInside = contents.substring("pageHtmlInside ".length());
			result.setHtmlInside(htmlInside);
		}
                else if (contents.equals("begin pageHtmlAfter")) {
			processPageHtmlAfter = true;
		}
                else if (contents.equals("end pageHtmlAfter")) {
			processPageHtmlAfter = false;
		}
                else if (contents.startsWith("templateKey ")) {
                        result.setTemplateKey(contents.substring("templateKey ".length()));
		}
                else if (contents.startsWith("message ")) {
			// priority must be an int and expiration a long. conditions is a comma list such as
			// "1, 4,7", which gives {1,4,7}. A bad number throws NumberFormatException out of this
			// method.
			result.setMessage(true);
			HTMLElement element = HTMLDocument.parseHTMLElement("<" + contents + ">");
			String priority = element.getAttribute("priority");
			if (priority != null) {
				result.setMessagePriority(Integer.parseInt(priority));
			}
			String expiration = element.getAttribute("expiration");
			if (expiration != null) {
				result.setMessageExpiration(Long.parseLong(expiration));
			}
			String conditionString = element.getAttribute("conditions");
			if (conditionString != null) {
				String conditionStrings[] = element.getAttribute("conditions").split("\\s*,\\s*");
				int conditions[] = new int[conditionStrings.length];
				for (int i=0;i<conditionStrings.length;i++) {
					conditions[i] = Integer.parseInt(conditionStrings[i]);
				}
				result.setMessageConditions(conditions);
			}
		}
	}

	/**
	 * True while any enclosing SPAN has class="text".
	 */
	private boolean inText() {
		return spanStack.contains(Boolean.TRUE);
	}

	/**
	 * Renders a map as HTML attribute text in the map's iteration order. {HREF=a.html} gives `
	 * HREF="a.html"`, with a leading space and no escaping of values.
	 */
	private String getAttributeText(Map<String, String> attributes) {
		StringBuffer result = new StringBuffer();
		Iterator<Map.Entry<String, String>> i = attributes.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> e = i.next();
			result.append(' ');
			result.append(e.getKey());
			result.append("=\"");
			result.append(e.getValue());
			result.append('\"');
		}
		return result.toString();
	}

	/**
	 * Applies the start-tag effects of one element; processClose applies the matching end effects.
	 * Names are compared in upper case, and closing tags such as "/B" or "/LI" that reach here as
	 * elements are handled too.
	 */
	private void processOpen(HTMLElement element, Attributes attributes) {
		String name = element.getName();
		if (name == "HTML") {
			// Default page margins are 9 pixels. BODY margin attributes can override them.
			result.setXMargin(9);
			result.setYMargin(9);
		} else if (name == "BODY") {
			result.setBackgroundColor(element.getAttribute("BGCOLOR"));
			result.setBackgroundURL(element.getAttribute("BACKGROUND"));
			// A pending background from the background instruction is used once and cleared.
			if (backgroundAsset != null) {
				result.setBackgroundAsset(backgroundAsset);
				backgroundAsset = null;
			}
			result.setTextColor(element.getAttribute("TEXT"));
			result.setLinkColor(element.getAttribute("LINK"));
			result.setVisitedLinkColor(element.getAttribute("VLINK"));
			try {
				String leftMargin = element.getAttribute("LEFTMARGIN");
				// An empty or non-numeric margin leaves the current margin as it is.
				if (leftMargin != null && leftMargin.length() > 0) {
					result.setXMargin(Integer.parseInt(leftMargin));
				}
			} catch (Exception e) {
			}
			try {
				String topMargin = element.getAttribute("TOPMARGIN");
				if (topMargin != null && topMargin.length() > 0) {
					result.setYMargin(Integer.parseInt(topMargin));
				}
			} catch (Exception e) {
			}
		} else if (name == "BR") {
			// Outside a text span with an empty run, an empty row gets a 16 pixel tall spacer so
			// the line break has height, while a row with content is ended directly. In any other
			// case an inline <br> is kept in the text.
			sawBR = true;
			if (currentText.isEmpty() && !inText()) {
				if (currentRow.isEmpty()) {
					currentRow.add(new HTMLSpacer(0,16,attributes));
					newRow(attributes);
				} else {
					result.add(currentRow);
					currentRow = new HTMLRow(attributes);
				}
			} else {
				currentText.append(element.toString());
			}
		} else if (name == "P" || name == "DL") {
			// ALIGN applies to the row started here, then the 16 pixel potential spacer adds
			// vertical space before the paragraph content.
			processHorizontalAlignment(element.getAttribute("ALIGN"),attributes);
			currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
			newRow(attributes);
		} else if (name == "BLOCKQUOTE") {
			// The 20 pixel side margins are opened between the two row breaks and closed in
			// processClose.
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
			attributes.openMargins(new Insets(0,20,0,20));
			newRow(attributes);
		} else if (name == "UL" || name == "OL") {
			// Lists stay inline markup inside the text run. The tag name is written in its
			// upper-case form.
			currentText.append("<" + name);
			currentText.append(getAttributeText(element.getAttributes()));
			currentText.append('>');
		} else if (name == "LI") {
			currentText.append("<li");
			currentText.append(getAttributeText(element.getAttributes()));
			currentText.append('>');
		} else if (name == "/LI") {
			currentText.append("</li>");
		} else if (name == "DT") {
			// DT and DD break the line only when the run already has content. DD is then indented
			// with eight non-breaking spaces.
			if (!currentText.isEmpty()) {
				currentText.append("<br>");
			}
		} else if (name == "DD") {
			if (!currentText.isEmpty()) {
				currentText.append("<br>");
			}
			currentText.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
		} else if (name == "B") {
			currentText.append("<b>");
			attributes.openBold();
		} else if (name == "I") {
			currentText.append("<i>");
			attributes.openItalic();
		} else if (name == "U") {
			currentText.append("<u>");
			attributes.openUnderline();
		} else if (element.getName() == "/B") {
			currentText.append("</b>");
			attributes.closeBold();
		} else if (element.getName() == "/I") {
			currentText.append("</i>");
			attributes.closeItalic();
		} else if (element.getName() == "/U") {
			currentText.append("</u>");
			attributes.closeUnderline();
		} else if (name == "SPAN") {
			// class="text" enters text mode and writes no markup. Other spans emit a styled span
			// tag, and processClose pops the same entry.
			if ("text".equals(element.getAttribute("CLASS"))) {
				spanStack.push(Boolean.TRUE);
			} else {
				spanStack.push(Boolean.FALSE);
				currentText.append("<span style=\"" + element.getAttribute("STYLE") + "\">");
			}
		} else if (element.getName() == "PRE") {
			// Like BLOCKQUOTE: a row break, a 16 pixel potential spacer, the pre state opened,
			// then another break. processClose reverses these steps.
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
			attributes.openPre();
			newRow(attributes);
		} else if (name == "FONT") {
			currentText.append("<font");
			currentText.append(getAttributeText(element.getAttributes()));
			currentText.append('>');
		} else if (name == "H1") {
			// The 8 pixel top and bottom margins are open only around the newRow call that starts
			// the heading. Font sizes run from 6 for H1 down to 1 for H6, closed in processClose.
			attributes.openMargins(new Insets(8,0,8,0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=6><b>");
		} else if (name == "H2") {
			attributes.openMargins(new Insets(8,0,8,0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=5><b>");
		} else if (name == "H3") {
			attributes.openMargins(new Insets(8,0,8,0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=4><b>");
		} else if (name == "H4") {
			attributes.openMargins(new Insets(8,0,8,0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=3><b>");
		} else if (name == "H5") {
			attributes.openMargins(new Insets(8,0,8,0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=2><b>");
		} else if (name == "H6") {
			attributes.openMargins(new Insets(8,0,8,0));
			newRow(attributes);
			attributes.closeMargins();
			currentText.append("<font size=1><b>");
		} else if (name == "CENTER") {
			// Centering stays open until processClose for CENTER closes it and ends the row.
			attributes.openHorizontalAlignment(0);
			newRow(attributes);
		} else if (name == "A") {
			// Link state is opened from HREF and TARGET, and the anchor is also written as markup.
			// processClose closes both.
			Map<String, String> aAttributes = element.getAttributes();
			attributes.openLink(aAttributes.get("HREF"),aAttributes.get("TARGET"));
			currentText.append("<a");
			currentText.append(getAttributeText(element.getAttributes()));
			currentText.append( '>');
		} else if (
				(name == "TABLE" || name == "TR" || name == "TD")
				&& inText()) {
			currentText.append("<");
			currentText.append(name);
			currentText.append(getAttributeText(element.getAttributes()));
			currentText.append(">");
		} else if (name == "IMG") {
			// An image inside a text span stays in the markup. Otherwise it becomes its own object
			// in the row after the text run is closed.
			if (inText()) {
				currentText.append("<img");
				currentText.append(getAttributeText(element.getAttributes()));
				currentText.append('>');
			} else {
				newText(attributes);
				String src = element.getAttribute("SRC");
				// An IMG without SRC adds nothing.
				if (src != null) {
					int width = -1;
					String widthString = element.getAttribute("WIDTH");
					if (widthString != null) {
						try {
							width = Integer.parseInt(widthString);
						} catch (NumberFormatException e) {
						}
					}
					int height = -1;
					String heightString = element.getAttribute("HEIGHT");
					if (heightString != null) {
						try {
							height = Integer.parseInt(heightString);
						} catch (NumberFormatException e) {
						}
					}
                                        // determine image dimensions if attrs aren't there
                                        if ( width == -1 || height == -1 ) {
                                            Dimension size = determineImageDimensions(src);
                                            if ( size != null ) {
                                                width  = size.width;
                                                height = size.height;
                                            }
                                            else {
                                                // image maybe missing altogether
                                                width  = 100;
                                                height = 100;
  					    }
                                        }
					// Both branches take the pending image and mouse-over assets and clear them.
					// The cart branch also clears processViewCart, so only one image becomes a
					// cart.
					if (!processViewCart) {
	                                        HTMLImage image = new HTMLImage(
	                                                src,
	                                                element.getAttribute("ALT"),
	                                                width,
	                                                height,
	                                                attributes);
						if (imageAsset != null) {
							image.setImageAsset(imageAsset);
							imageAsset = null;
						}
						if (mouseOverImageAsset != null) {
							image.setMouseOverImageAsset(mouseOverImageAsset);
							mouseOverImageAsset = null;
						}
						currentRow.add(image);
					} else {
	                                        HTMLStoreViewCart image = new HTMLStoreViewCart(
	                                                src,
	                                                element.getAttribute("ALT"),
	                                                width,
	                                                height,
	                                                attributes);
						if (imageAsset != null) {
							image.setImageAsset(imageAsset);
							imageAsset = null;
						}
						if (mouseOverImageAsset != null) {
							image.setMouseOverImageAsset(mouseOverImageAsset);
							mouseOverImageAsset = null;
						}
                                                processViewCart = false;
						currentRow.add(image);
					}
				}
			}
		} else if (name == "FORM" && formEmail == null) {
			result.setFormAction(formAction = element.getAttribute("ACTION"));
			result.setFormMethod(formMethod = element.getAttribute("METHOD"));
		} else if (name == "INPUT") {
			// The text run is closed for every INPUT, even one whose type matches no branch and
			// adds nothing.
			newText(attributes);
			String type = element.getAttribute("TYPE");
			if (type != null) {
				type = type.toUpperCase();
			}
			// The type is matched without regard to case, and a missing type means a text field.
			// The size is trimmed and is -1 when it is missing or non-numeric.
			if (type == null || type.equals("TEXT")) {
				int size = -1;
				String sizeString = element.getAttribute("size");
				if (sizeString != null) {
					try {
						size = Integer.parseInt(sizeString.trim());
					} catch (NumberFormatException e) {
					}
				}
				HTMLTextField textField =
					new HTMLTextField(
						element.getAttribute("name"),
						element.getAttribute("value"),
						size,
						required,
						requiredMessage,
						attributes);
				// Only text fields and text areas consume the pending required flag and message.
				required = false;
				requiredMessage = null;
				currentRow.add(textField);
			} else if (type.equals("RADIO")) {
				HTMLRadioButton radioButton =
					new HTMLRadioButton(
						element.getAttribute("name"),
						element.getAttribute("value"),
						"checked".equals(element.getAttribute("checked")),
						attributes);
				currentRow.add(radioButton);
			} else if (type.equals("CHECKBOX")) {
				HTMLCheckBox checkBox =
					new HTMLCheckBox(
						element.getAttribute("name"),
						"checked".equals(element.getAttribute("checked")),
						attributes);
				currentRow.add(checkBox);
			} else if (type.equals("SUBMIT")) {
				HTMLSubmitButton submitButton =
					new HTMLSubmitButton(
						element.getAttribute("name"),
						element.getAttribute("value"),
						attributes);
				currentRow.add(submitButton);
			} else if (type.equals("RESET")) {
				HTMLResetButton resetButton =
					new HTMLResetButton(
						element.getAttribute("name"),
						element.getAttribute("value"),
						attributes);
				currentRow.add(resetButton);
			} else if (type.equals("BUTTON")) {
				HTMLButton button =
					new HTMLButton(
						element.getAttribute("name"),
						element.getAttribute("value"),
						element.getAttribute("onClick"),
						attributes);
				currentRow.add(button);
			}
		} else if (name == "META") {
			// Only the AUTHOR and KEYWORDS meta names, in any case, are read.
			String metaName = element.getAttribute("NAME");
			if (metaName != null) {
				metaName = metaName.toUpperCase();
				if (metaName.equals("AUTHOR")) {
					result.setAuthor(element.getAttribute("CONTENT"));
				} else if (metaName.equals("KEYWORDS")) {
					result.setKeywords(element.getAttribute("CONTENT"));
				}
			}
		}
	}

	private void processChildren(HTMLElement element, Attributes attributes) {
		// Children are walked in document order with the same Attributes, so state opened by one
		// child affects its later siblings.
		for (int i=0;i<element.getChildCount();i++) {
			process(element.getChild(i),attributes);
		}
	}

	/**
	 * Applies the end-tag effects matching processOpen. Tags without an entry have no end effect.
	 */
	private void processClose(HTMLElement element, Attributes attributes) {
		String name = element.getName();
		if (name == "FONT") {
			currentText.append("</font>");
		} else if (name == "A") {
			currentText.append("</a>");
			attributes.closeLink();
		} else if (name == "H1") {
			currentText.append("</b></font>");
		} else if (name == "H2") {
			currentText.append("</b></font>");
		} else if (name == "H3") {
			currentText.append("</b></font>");
		} else if (name == "H4") {
			currentText.append("</b></font>");
		} else if (name == "H5") {
			currentText.append("</b></font>");
		} else if (name == "H6") {
			currentText.append("</b></font>");
		} else if (name == "P" || name == "BLOCKQUOTE") {
			// BLOCKQUOTE margins are closed first, so the trailing row break and spacer fall
			// outside the indent.
			if (name == "BLOCKQUOTE") {
				attributes.closeMargins();
			}
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
			newRow(attributes);
		} else if (name == "SPAN") {
			// processOpen pushes only the Boolean constants, so the identity check picks out
			// entries for spans that wrote a span tag.
			if (spanStack.pop() == Boolean.FALSE) {
				currentText.append("</span>");
			}
		} else if (
			(name == "TABLE" || name == "TR" || name == "TD") && inText()) {
			currentText.append("</");
			currentText.append(name);
			currentText.append(">");
		} else if (name == "PRE") {
			attributes.closePre();
			// The pre state is closed before the row break, so the trailing spacer is laid out as
			// normal text.
			newRow(attributes);
			currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
			newRow(attributes);
		} else if (name == "CENTER") {
			attributes.closeHorizontalAlignment();
			newRow(attributes);
		} else if (
			name == "UL"
				|| name == "OL") {
			currentText.append("</" + name + ">");
		}
	}

	/**
	 * The title is the concatenated string form of the children, which are not otherwise
	 * processed, so nothing inside TITLE reaches the layout.
	 */
	private void processTitle(HTMLElement titleElement, Attributes attributes) {
		StringBuffer title = new StringBuffer();
		for (int i=0;i<titleElement.getChildCount();i++) {
			title.append(titleElement.getChild(i));
		}
		result.setTitle(title.toString());
	}

	/**
	 * CENTER maps to 0 and RIGHT to 4. Anything else, including LEFT or a missing value, keeps 2.
	 * The alignment is open only while newRow starts the next row.
	 */
	private void processHorizontalAlignment(String horizontalAlignmentString, Attributes attributes) {
		int horizontalAlignment = 2;
		if (horizontalAlignmentString != null) {
			horizontalAlignmentString = horizontalAlignmentString.toUpperCase();
			if (horizontalAlignmentString.equals("CENTER")) {
				horizontalAlignment = 0;
			} else if (horizontalAlignmentString.equals("RIGHT")) {
				horizontalAlignment = 4;
			}
		}
		attributes.openHorizontalAlignment(horizontalAlignment);
		newRow(attributes);
		attributes.closeHorizontalAlignment();
	}

	/**
	 * Each pattern needs a semicolon before and after the property. In
	 * "position:absolute;top:40;left:10;", top is 40 and left is 10. A value such as "40px" fails
	 * parseInt, and the default of 100 is kept.
	 */
	private static final Pattern topPattern = Pattern.compile(";top:(.*?);");
	private static final Pattern leftPattern = Pattern.compile(";left:(.*?);");
	private static final Pattern widthPattern = Pattern.compile(";width:(.*?);");
	private static final Pattern heightPattern = Pattern.compile(";height:(.*?);");

	/**
	 * An absolute DIV is laid out by a fresh processor, and its objects are moved into a table
	 * cell of the parsed size, taken from the last index to the first. The cell is added to the
	 * page, then positioned at left and top and registered as the page's layer through
	 * Util.invokeAndWait. Any other DIV is an aligned block of rows.
	 */
	private void processDiv(HTMLElement div, Attributes attributes) {
		String style = div.getAttribute("style");
		if (style != null && style.indexOf("position:absolute") != -1) {
			newRow(attributes);
			HTMLContainer rawLayer =
				new HTMLProcessor(context).processChildren(div,base,result.isTrusted(),attributes);
			int top = 100;
			int left = 100;
			int width = 100;
			int height = 100;
			Matcher topMatcher = topPattern.matcher(style);
			if (topMatcher.find()) {
				try {
					top = Integer.parseInt(topMatcher.group(1));
				} catch (NumberFormatException e) {
				}
			}
			Matcher leftMatcher = leftPattern.matcher(style);
			if (leftMatcher.find()) {
				try {
					left = Integer.parseInt(leftMatcher.group(1));
				} catch (NumberFormatException e) {
				}
			}
			Matcher widthMatcher = widthPattern.matcher(style);
			if (widthMatcher.find()) {
				try {
					width = Integer.parseInt(widthMatcher.group(1));
				} catch (NumberFormatException e) {
				}
			}
			Matcher heightMatcher = heightPattern.matcher(style);
			if (heightMatcher.find()) {
				try {
					height = Integer.parseInt(heightMatcher.group(1));
				} catch (NumberFormatException e) {
				}
			}
			final HTMLContainer layer = new HTMLTableCell(0,0,1,1,width,height,0,0,Color.black,attributes);
			for (int i=rawLayer.getChildCount()-1;i>=0;i--) {
				layer.add(rawLayer.getChild(i));
			}
			result.add(layer);
			final int finalLeft = left;
			final int finalTop = top;
			final int finalWidth = width;
			final int finalHeight = height;
			Util.invokeAndWait(
				new Runnable() {
					public void run() {
						layer.position(finalLeft,finalTop,finalWidth);
                                                layer.setHeight(finalHeight);
						result.setLayer(layer);
					}
				});
		} else {
			processHorizontalAlignment(div.getAttribute("ALIGN"),attributes);
			processChildren(div,attributes);
			newRow(attributes);
		}
		// Both branches end by clearing the html before, inside and after values, the name and the
		// text margin, so these never leak past a DIV.
		attributes.setHtmlBefore(null);
		attributes.setHtmlInside(null);
		attributes.setHtmlAfter(null);
		attributes.setName(null);
		textMargin = TextElement.DEFAULT_MARGIN;
	}

	private static int borderStyle(String style) {
		// Interning makes the == tests compare by value. "none" gives 0, dotted 1, dashed 2, solid
		// 3, inset 7, outset 8, and any other word 0.
		style = style.trim().toLowerCase().intern();
		if (style == "none") {
			return 0;
		} else if (style == "dotted") {
			return 1;
		} else if (style == "dashed") {
			return 2;
		} else if (style == "solid") {
			return 3;
		} else if (style == "inset") {
			return 7;
		} else if (style == "outset") {
			return 8;
		}
		return 0;
	}

	/**
	 * Matches anywhere in the style. "border: 2px solid #336699" gives size 2, style solid and the
	 * six hex digits as the colour.
	 */
	private static Pattern tableStyle = Pattern.compile("border:\\s*(\\d+)px\\s+(\\S+)\\s+#([0-9a-fA-F]{6})");

	/**
	 * Lays out a TABLE between row breaks and 16 pixel spacers. Defaults are width and height 0,
	 * spacing 2, border 2 and style 8; a matching STYLE border overrides BORDER. Pending product
	 * or form state picks the table class.
	 */
	private void processTable(HTMLElement table, Attributes attributes) {
		newRow(attributes);
		currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
		int width = 0;
		int height = 0;
		int cellSpacing = 2;
		int borderSize = 2;
		int borderStyle = 8;
		Color borderColor = TableElement.DEFAULT_BORDER_COLOR;
		if (table.getAttribute("WIDTH") != null) {
			try {
				width = Integer.parseInt(table.getAttribute("WIDTH").trim());
			} catch (NumberFormatException e) {
			}
		}
		if (table.getAttribute("HEIGHT") != null) {
			try {
				height = Integer.parseInt(table.getAttribute("HEIGHT").trim());
			} catch (NumberFormatException e) {
			}
		}
		if (table.getAttribute("CELLSPACING") != null) {
			try {
				cellSpacing =
					Integer.parseInt(table.getAttribute("CELLSPACING").trim());
			} catch (NumberFormatException e) {
			}
		}
		if (table.getAttribute("BORDER") != null) {
			try {
				borderSize =
					Integer.parseInt(table.getAttribute("BORDER").trim());
			} catch (NumberFormatException e) {
			}
		}
		String style = table.getAttribute("STYLE");
		if (style != null) {
			Matcher matcher = tableStyle.matcher(style);
			if (matcher.find()) {
				borderSize = Integer.parseInt(matcher.group(1));
				borderStyle = borderStyle(matcher.group(2));
				borderColor = Util.parseColor(matcher.group(3),TableElement.DEFAULT_BORDER_COLOR);
			}
                }
		HTMLTable result;
		// This local result is the table; the page is still this.result. A product beats a form,
		// and a form needs both an action and preserveTable.
		if (productId != null) {
			result = new HTMLProduct(width, height, cellSpacing, borderStyle, borderSize, borderColor, productId, attributes);
		} else if (formAction != null && preserveTable) {
			result = new HTMLForm( width, height, formEmail, formConfirmPage, formErrorPage, formAction, formMethod, attributes);
		} else {
			result = new HTMLTable(preserveTable, width, height, cellSpacing, borderStyle, borderSize, borderColor, attributes);
		}
		// The pending table state is cleared here, but formAction is kept.
		preserveTable = false;
		productId = null;
		formEmail = null;
		int rowIndex = 0;
	        List<Integer> colWidthList = new ArrayList<Integer>();
		// filled holds the rows each column is still covered by. After every row each count drops
		// by one, not below 0. A cell with ROWSPAN=2 in column 0 sets 2, which becomes 1, so the
		// next row's first cell moves to column 1. A count of 1 blocks a column only within its
		// own row.
		List filled = new ArrayList();
		for (int i=0;i<table.getChildCount();i++) {
			Node child = table.getChild(i);
			if (child instanceof HTMLElement && ((HTMLElement)child).getName() == "COL") {
				String colWidth = ((HTMLElement)child).getAttribute("WIDTH");
				if (colWidth != null) {
					try {
                                                colWidthList.add(Integer.valueOf(colWidth));
					} catch (java.lang.NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			if (child instanceof HTMLElement && ((HTMLElement)child).getName() == "TR") {
				processTableRow(result, attributes, (HTMLElement)child, rowIndex++, filled);
				for (int j=0;j<filled.size();j++) {
					filled.set(
						j,
						new Integer(Math.max(((Integer)filled.get(j)).intValue()-1,0)));
				}
			}
		}
		// Column widths come from the WIDTH of COL children in order. Non-numeric values are
		// printed and skipped, which shifts later widths to earlier columns.
		if (colWidthList.size() > 0) {
                    int[] colWidths = new int[colWidthList.size()];
                    for (int i=0; i<colWidthList.size(); i++)
                        colWidths[i] = colWidthList.get(i).intValue();

                    result.setColumnWidths(colWidths);
                }
		// The table is added to the row only after all rows are read, followed by another row
		// break and spacer.
		currentRow.add(result);
		newRow(attributes);
		currentRow.add(new PotentialHTMLSpacer(0,16,attributes));
		newRow(attributes);
	}

	private void processTextArea(HTMLElement textArea, Attributes attributes) {
		// The text area's content is the decoded string form of its children. COLS defaults to 25
		// and ROWS to 5, including when they are non-numeric.
		newText(attributes);
		StringBuffer text = new StringBuffer();
		for (int i=0;i<textArea.getChildCount();i++) {
			Node child = textArea.getChild(i);
			text.append(child.toString());
		}
		int columns = 25;
		try {
			String columnsString = textArea.getAttribute("COLS");
			if (columnsString != null) {
				columns = Integer.parseInt(columnsString);
			}
		} catch (NumberFormatException e) {
		}
		int rows = 5;
		try {
			String rowsString = textArea.getAttribute("ROWS");
			if (rowsString != null) {
				rows = Integer.parseInt(rowsString);
			}
		} catch (NumberFormatException e) {
		}
		HTMLTextArea result =
			new HTMLTextArea(
				textArea.getAttribute("NAME"),
				Util.htmlDecode(text.toString()),
				columns,
				rows,
				required,
				requiredMessage,
				attributes);
		// The pending required flag and message are used up by this text area.
		required = false;
		requiredMessage = null;
		currentRow.add(result);
	}

	private void processSelect(HTMLElement select, Attributes attributes) {
		// Only direct OPTION children become options, each with its decoded text, its VALUE, and
		// SELECTED by presence. SIZE defaults to 1 and MULTIPLE counts by presence.
		newText(attributes);
		List<SelectElement.Option> options = new ArrayList<SelectElement.Option>();
		for (int i=0;i<select.getChildCount();i++) {
			Node child = select.getChild(i);
			if (child instanceof HTMLElement && ((HTMLElement)child).getName() == "OPTION") {
				HTMLElement option = (HTMLElement)child;
				StringBuffer text = new StringBuffer();
				for (int j=0;j<option.getChildCount();j++) {
					Node textNode = option.getChild(j);
					text.append(textNode.toString());
				}
				options.add(
					new SelectElement.Option(
						Util.htmlDecode(text.toString()),
						option.getAttribute("VALUE"),
						option.getAttribute("SELECTED") != null));
			}
		}
		int size = 1;
		try {
			String sizeString = select.getAttribute("SIZE");
			if (sizeString != null) {
				size = Integer.parseInt(sizeString);
			}
		} catch (NumberFormatException e) {
		}
		boolean multiple = select.getAttribute("MULTIPLE") != null;
		HTMLSelect result =
			new HTMLSelect(
				select.getAttribute("NAME"),
				options.toArray(new SelectElement.Option[options.size()]),
				size,
				multiple,
				attributes);
		currentRow.add(result);
	}

	/**
	 * The list grows with zeros up to the column before it is read. With two entries, column 4
	 * adds three zeros and answers false.
	 */
	private boolean isFilled(int column, List filled) {
		while (column >= filled.size()) {
			filled.add(new Integer(0));
		}
		return ((Integer)filled.get(column)).intValue() > 0;
	}

	/**
	 * Grows the list like isFilled, then stores the count of rows the column stays covered for.
	 */
	private void setFilled(int column, int value, List filled) {
		while (column >= filled.size()) {
			filled.add(new Integer(0));
		}
		filled.set(column,new Integer(value));
	}

	private void processTableRow(
		HTMLTable table,
		Attributes attributes,
		HTMLElement row,
		int rowIndex,
		List filled)
	{
		String verticalAlignmentString = row.getAttribute("VALIGN");
		// A row's VALIGN of TOP gives -1 and BOTTOM gives 3; anything else gives 0. This is the
		// default for cells that lack their own VALIGN.
		int verticalAlignment = 0;
		if (verticalAlignmentString != null) {
			verticalAlignmentString = verticalAlignmentString.toUpperCase();
			if (verticalAlignmentString.equals("TOP")) {
				verticalAlignment = -1;
			} else if (verticalAlignmentString.equals("BOTTOM")) {
				verticalAlignment = 3;
			}
		}
		int columnIndex = 0;
		for (int i=0;i<row.getChildCount();i++) {
			Node child = row.getChild(i);
			if (child instanceof HTMLElement && ((HTMLElement)child).getName() == "TD") {
				// Columns still covered by a rowspan from an earlier row are skipped before each
				// TD is placed.
				while (isFilled(columnIndex, filled)) {
					++columnIndex;
				}
				HTMLTableCell cell =
					processTableCell(
						(HTMLElement)child,
						attributes,
						columnIndex,
						rowIndex,
						verticalAlignment,
						Math.min(table.getBorderSize(), 1));
				table.add(cell);
				int rowspan = cell.getRowSpan();
				int colspan = cell.getColSpan();
				// Every column the cell spans is marked covered for its rowspan, then the index
				// moves past the span.
				for (int j=colspan-1;j>=0;j--) {
					setFilled(columnIndex + j,rowspan,filled);
				}
				columnIndex += colspan;
			}
		}
	}

	private static Pattern cellStyle = Pattern.compile("border:\\s*(\\d+)px\\s+(\\S+)\\s+#([0-9a-fA-F]{6})");

	/**
	 * Parses the cell's spans (at least 1), its size (at least 0), colour, alignment and border
	 * style. It opens the colour and alignments on the shared attributes while a fresh processor
	 * lays out the content, then closes them in reverse order.
	 */
	private HTMLTableCell processTableCell(
		HTMLElement cell,
		Attributes attributes,
		int column,
		int row,
		int defaultVerticalAlignment,
		int defaultBorderSize)
	{
		int width = 0;
		int height = 0;
		int colspan = 1;
		int rowspan = 1;
		int borderSize = defaultBorderSize;
		int borderStyle = 7;
		Color borderColor = TableElement.DEFAULT_BORDER_COLOR;
		try {
			String colspanString = cell.getAttribute("COLSPAN");
			if (colspanString != null) {
				colspan = Math.max(1,Integer.parseInt(colspanString));
			}
		} catch (NumberFormatException e) {
		}
		try {
			String rowspanString = cell.getAttribute("ROWSPAN");
			if (rowspanString != null) {
				rowspan = Math.max(1,Integer.parseInt(rowspanString));
			}
		} catch (NumberFormatException e) {
		}
		try {
			String widthString = cell.getAttribute("WIDTH");
			if (widthString != null) {
				width = Math.max(0,Integer.parseInt(widthString));
			}
		} catch (NumberFormatException e) {
		}
		try {
			String heightString = cell.getAttribute("HEIGHT");
			if (heightString != null) {
				height = Math.max(0,Integer.parseInt(heightString));
			}
		} catch (NumberFormatException e) {
		}
		String colorString = cell.getAttribute("BGCOLOR");
		Color color = null;
		if (colorString != null) {
			color = parseColor(colorString);
		}
		if (color != null) {
			attributes.openBackgroundColor(color);
		}
		String horizontalAlignmentString = cell.getAttribute("ALIGN");
		// Only CENTER (0) and RIGHT (4) open a horizontal alignment. -1 means nothing is opened or
		// closed later.
		int horizontalAlignment = -1;
		if (horizontalAlignmentString != null) {
			horizontalAlignmentString = horizontalAlignmentString.toUpperCase();
			if (horizontalAlignmentString.equals("CENTER")) {
				horizontalAlignment = 0;
			} else if (horizontalAlignmentString.equals("RIGHT")) {
				horizontalAlignment = 4;
			}
		}
		if (horizontalAlignment != -1) {
			attributes.openHorizontalAlignment(horizontalAlignment);
		}
		String verticalAlignmentString = cell.getAttribute("VALIGN");
		int verticalAlignment = defaultVerticalAlignment;
		if (verticalAlignmentString != null) {
			verticalAlignmentString = verticalAlignmentString.toUpperCase();
			if (verticalAlignmentString.equals("TOP")) {
				verticalAlignment = -1;
			} else if (verticalAlignmentString.equals("MIDDLE")) {
				verticalAlignment = 0;
			} else if (verticalAlignmentString.equals("BOTTOM")) {
				verticalAlignment = 3;
			}
		}
		// TOP (-1) opens nothing. Other vertical values are opened now and closed after the
		// content is built.
		if (verticalAlignment != -1) {
			attributes.openVerticalAlignment(verticalAlignment);
		}
		String style = cell.getAttribute("STYLE");
		if (style != null) {
			Matcher matcher = cellStyle.matcher(style);
			if (matcher.find()) {
				borderSize = Integer.parseInt(matcher.group(1));
				borderStyle = borderStyle(matcher.group(2));
				borderColor = Util.parseColor(matcher.group(3),TableElement.DEFAULT_BORDER_COLOR);
			}
		}
		// The outer size adds the border on both sides, so width 100 with border 1 gives 102.
		HTMLTableCell cellResult =
			new HTMLTableCell(
				row,
				column,
				rowspan,
				colspan,
				width + borderSize * 2,
				height + borderSize * 2,
				borderStyle,
				borderSize,
				borderColor,
				attributes);
		attributes.getName();
		// The nested process call lays out the cell like a page with a 0 by 0 minimum size,
		// positioned at a width of at least 760.
		HTMLPage contents =
			new HTMLProcessor(context).process(
				cell,
				base,
				result.isTrusted(),
				new Dimension(0,0),
				attributes);
		cellResult.add(contents);
		if (color != null) {
			attributes.closeBackgroundColor();
		}
		if (verticalAlignment != -1) {
			attributes.closeVerticalAlignment();
		}
		if (horizontalAlignment != -1) {
			attributes.closeHorizontalAlignment();
		}
		// Values set inside the cell are cleared so they do not carry over to the next cell or the
		// rest of the page.
		attributes.setHtmlBefore(null);
		attributes.setHtmlInside(null);
		attributes.setHtmlAfter(null);
		attributes.setName(null);
		textMargin = TextElement.DEFAULT_MARGIN;
		return cellResult;
	}

	/**
	 * Reads the first six hex digits after an optional '#': "#FF8000" gives 255,128,0. Shorter
	 * strings, colour names or bad digits give null, and then no background is opened.
	 */
	private Color parseColor(String hexSix) {
		try {
			if (hexSix.startsWith("#")) {
				hexSix = hexSix.substring(1);
			}
			int red = Integer.parseInt(hexSix.substring(0,2),16);
			int green = Integer.parseInt(hexSix.substring(2,4),16);
			int blue = Integer.parseInt(hexSix.substring(4,6),16);
			return new Color(red,green,blue);
		} catch (Exception e) {
			return null;
		}
	}

        // try to determine image dimensions from actual image IF not specified in page markup
        public Dimension determineImageDimensions( String relativeURL ) {
            // Resolves the source against the page base URL and asks a ServerFile for the image
            // size. It returns null for a malformed URL or a read error, and the caller then uses
            // 100 by 100.
            try {
                return new ServerFile( "@url:/" + new URL( base, relativeURL ) ).getImageSize();
            }
            catch (MalformedURLException e) {
               return null;
            }
            catch (IOException ioe) {
               ioe.printStackTrace();
               return null;
            }
        }
	
	
}
