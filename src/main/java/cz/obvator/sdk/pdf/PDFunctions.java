/*
 * Helpers around PDFBox for editing interactive PDF forms. They rewrite default appearance
 * strings; add, name, find and remove fields; draw checkbox appearances; convert box positions
 * between points, percentages and PDF page coordinates; and keep embedded-file attachments. Saving
 * depends on whether the document already carries a signature: for a signed document, saveField
 * flags the changed objects and saveDocument then writes an incremental update, while an unsigned
 * document is rewritten in full. The helpers that produce PDF rectangles take x and y from the
 * top-left of the page box and flip them to PDF's bottom-up coordinates.
 */
package cz.obvator.sdk.pdf;

import cz.obvator.sdk.utils.Utils;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.json.JSONObject;

/**
 * Stateless: every member is static and no fields are kept, so each call takes the document, form,
 * field or page it works on.
 */
public class PDFunctions {

	/**
	 * Swaps the font name, and the size when one is given, in the first "/Name size" match of a
	 * default-appearance string; a null or empty string starts from a 12-point template. Example:
	 * "/Helv 10 Tf 0 g" with "Arial" and "8" gives "/Arial 8 Tf 0 g", and with a null size gives
	 * "/Arial 10 Tf 0 g". A string with no match is replaced whole by "/<fontName> 12 Tf 0 g", and
	 * everything it held is dropped.
	 */
	public static String newDefaultAppearance(String app, String fontName, String fontSize) {
		if (app == null || app.length() == 0) {
			app = "/Font 12 Tf 0 g";
		}

		// The match needs a slash, a word-character font name, exactly one whitespace character,
		// then an integer or decimal size; find() takes the first such run anywhere in the string.
		Pattern pattern = Pattern.compile("\\/(?<font>\\w+)\\s(?<size>\\d+(\\.\\d+)?).*");
		Matcher matcher = pattern.matcher(app);

		if (matcher.find()) {
			// the size is replaced first, so that the font's positions still hold
			StringBuilder newApp = new StringBuilder(app);
			if (fontSize != null && fontSize.length() > 0) {
				newApp.replace(matcher.start("size"), matcher.end("size"), fontSize);
			}
			newApp.replace(matcher.start("font"), matcher.end("font"), fontName);
			app = newApp.toString();
		} else {
			app = "/" + fontName + " 12 Tf 0 g";
		}

		return app;
	}

	/**
	 * Only text fields and choice fields are changed; other field types pass through untouched.
	 * Choice fields keep their current size because null is passed as the size.
	 */
	public static void defaultAppearance(PDField field, String fontName, String fontSize) {
		if (field instanceof PDTextField) {
			PDTextField t = (PDTextField) field;
			String appearance = t.getDefaultAppearance();
			// A size of 0 in a default appearance string means auto-size under the PDF standard,
			// so multiline text fields always get "0", whatever size the caller asked for.
			if (t.isMultiline()) {
				fontSize = "0";
			}
			String newAppearance = newDefaultAppearance(appearance, fontName, fontSize);

			if (appearance != newAppearance) {
				t.setDefaultAppearance(newAppearance);
			}
		} else if (field instanceof PDChoice) {
			PDChoice c = (PDChoice) field;
			String appearance = c.getDefaultAppearance();
			String newAppearance = newDefaultAppearance(appearance, fontName, null);

			if (appearance != newAppearance) {
				c.setDefaultAppearance(newAppearance);
			}
		}
	}

	/**
	 * A signed document is first written to a temporary "tmp_*.pdf" file in the target's
	 * directory, or in the default temp directory if the target has no parent. That file is then
	 * copied over the target and deleted. An unsigned document is written straight to the target.
	 */
	public static void saveDocument(PDDocument doc, File file, boolean isDocSigned) throws Exception {
		if (isDocSigned) {
			File temp = File.createTempFile("tmp_", ".pdf", file.getParentFile());
			saveDocumentStream(doc, new FileOutputStream(temp), isDocSigned);
			FileUtils.copyFile(temp, file);
			temp.delete();
		} else {
			saveDocumentStream(doc, new FileOutputStream(file), isDocSigned);
		}
	}

	/**
	 * For a signed document, the catalog, the AcroForm dictionary and its Fields array are flagged
	 * so the incremental update writes them along with whatever saveField flagged. The document
	 * must therefore have an AcroForm with a Fields array, or the cast and the dereference fail.
	 * An unsigned document gets a full save. Both paths buffer the output with Utils.bufferSize.
	 */
	public static void saveDocumentStream(PDDocument doc, FileOutputStream file, boolean isDocSigned) throws Exception {
		if (isDocSigned) {
			COSDictionary dictionary = doc.getDocumentCatalog().getCOSObject();

			dictionary.setNeedToBeUpdated(true);
			dictionary = (COSDictionary) dictionary.getDictionaryObject(COSName.ACRO_FORM);

			dictionary.setNeedToBeUpdated(true);
			COSArray array = (COSArray) dictionary.getDictionaryObject(COSName.FIELDS);
			array.setNeedToBeUpdated(true);

			doc.saveIncremental(new BufferedOutputStream(file, Utils.bufferSize));
		} else {
			doc.save(new BufferedOutputStream(file, Utils.bufferSize));
		}
	}

	/**
	 * This has an effect only for signed documents. It flags the appearance dictionary, its normal
	 * stream, the kids with theirs, the field and every ancestor, and each widget and its page, so
	 * that an incremental save writes them all.
	 */
	public static void saveField(PDField field, boolean isDocSigned) {
		// mark the appearance dictionary and its normal stream
		if (isDocSigned) {
			// The same variable is used first to reach the field's appearance dictionary and later
			// as the cursor that climbs the Parent chain.
			COSDictionary fieldDictionary = field.getCOSObject();
			saveAppearance((COSDictionary) fieldDictionary.getDictionaryObject(COSName.AP));

			// mark the kids of the field
			COSArray kids = field.getCOSObject().getCOSArray(COSName.KIDS);

			if (kids != null) {
				for (int k = 0; k < kids.size(); k++) {
					// Kids are resolved and cast to dictionaries, so each entry of the Kids array
					// must be a dictionary or a reference to one.
					COSDictionary kid = (COSDictionary) kids.getObject(k);
					kid.setNeedToBeUpdated(true);

					// and its own appearance dictionary and normal stream
					saveAppearance(kid.getCOSDictionary(COSName.AP));
				}
			}

			// mark the field and all its parents
			while (fieldDictionary != null) {
				fieldDictionary.setNeedToBeUpdated(true);
				// The climb ends at the root field, whose dictionary has no Parent entry, so the
				// lookup returns null.
				fieldDictionary = (COSDictionary) fieldDictionary.getDictionaryObject(COSName.PARENT);
			}

			for (PDAnnotationWidget widget : field.getWidgets()) {
				// mark the widget
				widget.getCOSObject().setNeedToBeUpdated(true);
				// and its page
				if (widget.getPage() != null) {
					// The page is flagged as well, so its object, including its annotation list,
					// is written again in the update.
					widget.getPage().getCOSObject().setNeedToBeUpdated(true);
				}
			}
		}
	}

	/**
	 * Flags an appearance dictionary, if there is one, and its normal stream.
	 */
	private static void saveAppearance(COSDictionary dictionary) {
		if (dictionary != null) {
			dictionary.setNeedToBeUpdated(true);
			COSBase normalAppearance = dictionary.getDictionaryObject(COSName.N);
			// An N entry that is a dictionary of named states, as updateApperance builds for
			// checkboxes, is not a stream, so in that case only the appearance dictionary itself
			// gets flagged.
			if (normalAppearance != null && normalAppearance instanceof COSStream) {
				COSStream normalStream = (COSStream) normalAppearance;
				normalStream.setNeedToBeUpdated(true);
			}
		}
	}

	/**
	 * A signature field counts only when it holds a signature value, so a form with only empty
	 * signature fields reads as unsigned. No AcroForm, or any exception while reading the fields,
	 * also gives false.
	 */
	public static boolean isDocumentSigned(PDDocument doc) {
		PDDocumentCatalog catalog = doc.getDocumentCatalog();
		PDAcroForm acroForm = catalog.getAcroForm();
		if (acroForm == null) {
			return false;
		} else {
			try {
				List<PDSignatureField> sigs = doc.getSignatureFields();
				for (PDSignatureField sig : sigs) {
					if (sig.getSignature() != null) {
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * Both rectangles must be non-null for a true result, and round must not be null because it is
	 * unboxed. With round true, each of the four coordinates goes through Utils.roundFloat with
	 * two places before the == test, so tiny float differences between a stored rectangle and a
	 * computed one can still match.
	 */
	public static boolean PDPositionCompaire(PDRectangle rect1, PDRectangle rect2, Boolean round) {
		if (round) {
			int places = 2;
			return rect1 != null && rect2 != null
					&& Utils.roundFloat(rect1.getUpperRightY(), places) == Utils.roundFloat(rect2.getUpperRightY(), places)
					&& Utils.roundFloat(rect1.getUpperRightX(), places) == Utils.roundFloat(rect2.getUpperRightX(), places)
					&& Utils.roundFloat(rect1.getLowerLeftY(), places) == Utils.roundFloat(rect2.getLowerLeftY(), places)
					&& Utils.roundFloat(rect1.getLowerLeftX(), places) == Utils.roundFloat(rect2.getLowerLeftX(), places);
		} else {
			return rect1 != null && rect2 != null && rect1.getUpperRightY() == rect2.getUpperRightY()
					&& rect1.getUpperRightX() == rect2.getUpperRightX() && rect1.getLowerLeftY() == rect2.getLowerLeftY()
					&& rect1.getLowerLeftX() == rect2.getLowerLeftX();
		}
	}

	/**
	 * Converts a box in points into percentages of the page box. A rotation that is an odd
	 * multiple of 90 swaps width and height. Example: a 600x800 page with rotation 0 and x=60,
	 * y=80, width=120, height=0 gives wo=20 and ho=0. ho then copies wo, so the result is (10, 10,
	 * 20, 20) after rounding.
	 */
	public static Rectangle2D.Float convertPTtoPercent(PDPage page, float x, float y, float width, float height) {
		PDRectangle r = page.getBBox();
		int rotation = page.getRotation();
		float pageWidth = r.getWidth();
		float pageHeight = r.getHeight();
		if ((rotation / 90) % 2 != 0) {
			pageWidth = r.getHeight();
			pageHeight = r.getWidth();
		}
		float wo = (width / pageWidth) * 100;
		float ho = (height / pageHeight) * 100;

		// A zero side takes the other side's percentage. Width is checked first, so when both
		// sides are zero both stay 0.
		if (width == 0) {
			wo = ho;
		}
		if (height == 0) {
			ho = wo;
		}

		float xo = (x / pageWidth) * 100;
		float yo = (y / pageHeight) * 100;
		System.out.println("x:" + xo + " y:" + yo);
		int places = 2;
		return new Rectangle2D.Float(Utils.roundFloat(xo, places), Utils.roundFloat(yo, places),
				Utils.roundFloat(wo, places), Utils.roundFloat(ho, places));
	}

	/**
	 * Converts percentages of the page box back into points, using the same rotation swap.
	 * Example: a 600x800 page with x=10, y=10, width=20, height=0 gives (60, 80, 120, 120). Here a
	 * zero side copies the other side in points, so the box comes out square.
	 */
	public static Rectangle2D.Float convertPercentToPT(PDPage page, float x, float y, float width, float height) {
		PDRectangle r = page.getBBox();
		int rotation = page.getRotation();
		float pageWidth = r.getWidth();
		float pageHeight = r.getHeight();
		if ((rotation / 90) % 2 != 0) {
			pageWidth = r.getHeight();
			pageHeight = r.getWidth();
		}
		float wo = (pageWidth * width) / 100;
		float ho = (pageHeight * height) / 100;
		if (width == 0) {
			wo = ho;
		}
		if (height == 0) {
			ho = wo;
		}
		float xo = (pageWidth * x) / 100;
		float yo = (pageHeight * y) / 100;

		int places = 2;
		return new Rectangle2D.Float(Utils.roundFloat(xo, places), Utils.roundFloat(yo, places),
				Utils.roundFloat(wo, places), Utils.roundFloat(ho, places));
	}

	/**
	 * Returns the first signature field whose first widget's rectangle matches the given box in
	 * points, measured from the top-left, or null if none matches. Only widget zero of each field
	 * is compared. The box is converted with convertPTToPDPosition on that widget's page and
	 * compared with rounding to two places.
	 */
	public static PDSignatureField findPDSignatureFieldByPosition(PDDocument pdDocument, float x, float y, float width, float height) throws IOException {
		return (PDSignatureField) pdDocument.getSignatureFields().stream()
				.filter(field -> {
					if (!field.getWidgets().isEmpty()) {
						PDAnnotationWidget widget = field.getWidgets().get(0);
						PDPage page = widget.getPage();
						// a widget without a page reference is on the page whose annotations list it
						for (int i = 0; page == null && i < pdDocument.getNumberOfPages(); i++) {
							COSArray annots = pdDocument.getPage(i).getCOSObject().getCOSArray(COSName.ANNOTS);
							if (annots != null && annots.indexOfObject(widget.getCOSObject()) >= 0) {
								page = pdDocument.getPage(i);
							}
						}
						PDRectangle newRectTest = convertPTToPDPosition(page, x, y, width, height);
						return PDPositionCompaire(widget.getRectangle(), newRectTest, true);
					}
					return false;
				})
				.findFirst()
				.orElse(null);
	}

	/**
	 * Flips a top-left box in points to PDF bottom-up coordinates on the page box, without any
	 * rotation. Example: bbox (0,0,600,800) with x=60, y=80, width=120, height=40 gives lower-left
	 * (60, 680) and size 120x40, because y is measured down from upperRightY.
	 */
	public static PDRectangle convertPTToPDPosition(PDPage page, float x, float y, float width, float height) {
		PDRectangle r = page.getBBox();
		float xo = x + r.getLowerLeftX();
		float yo = r.getUpperRightY() - y - height;
		return new PDRectangle(xo, yo, width, height);
	}

	/**
	 * Combines the percentage conversion with the bottom-up flip. Example: a 600x800 page at the
	 * origin with rotation 0 and x=10, y=10, width=20, height=5 gives size 120x40 and lower-left
	 * (60, 800*85/100 = 680). The page box's lower-left corner is added as an offset.
	 */
	public static PDRectangle convertPercentToPDPosition(PDPage page, float x, float y, float width, float height) {
		PDRectangle r = page.getBBox();
		int rotation = page.getRotation();
		float pageWidth = r.getWidth();
		float pageHeight = r.getHeight();
		if ((rotation / 90) % 2 != 0) {
			pageWidth = r.getHeight();
			pageHeight = r.getWidth();
		}
		float wo = (pageWidth * width) / 100;
		float ho = (pageHeight * height) / 100;
		if (width == 0) {
			wo = ho;
		}
		if (height == 0) {
			ho = wo;
		}
		float xo = (pageWidth * x) / 100 + r.getLowerLeftX();
		float yo = (pageHeight * (100.0f - y - height)) / 100 + r.getLowerLeftY();

		return new PDRectangle(xo, yo, wo, ho);
	}

	/**
	 * Picks a name prefix and a field class from the JSON "type", which must be one of the six
	 * listed values. It collects the partial names of all fields of that class anywhere in the
	 * tree and returns the prefix with the smallest unused positive suffix. Example: if Text1 and
	 * Text3 exist, the result is Text2. Fields of other classes never block a name.
	 */
	public static String generateName(JSONObject field, PDAcroForm form) {
		String fieldName = "fieldName";
		Class fieldType = null;
		String type = field.optString("type", "");

		int count = form.getFields().size();
		System.out.print("generate: " + count);
		if (type.equals("textField")) {
			fieldName = "Text";
			fieldType = PDTextField.class;
		} else if (type.equals("checkBox")) {
			fieldName = "CheckBox";
			fieldType = PDCheckBox.class;
		} else if (type.equals("select")) {
			fieldName = "Dropdown";
			fieldType = PDChoice.class;
		} else if (type.equals("radioButton")) {
			fieldName = "RadioButton";
			fieldType = PDRadioButton.class;
		} else if (type.equals("image")) {
			fieldName = "ImageButton";
			fieldType = PDPushButton.class;
		} else if (type.equals("signature")) {
			fieldName = "Signature";
			fieldType = PDSignatureField.class;
		}

		Set<String> fieldNames = new HashSet<>();
		for (PDField f : form.getFieldTree()) {
			if (fieldType.isInstance(f)) {
				fieldNames.add(f.getPartialName());
			}
		}

		int i = 1;
		while (fieldNames.contains(fieldName + i)) {
			i++;
		}
		return fieldName + i;
	}

	/**
	 * Without a border style dictionary the width falls back to 1, which is the PDF default border
	 * width.
	 */
	private static float getLineWidth(PDAnnotationWidget widget) {
		PDBorderStyleDictionary bs = widget.getBorderStyle();
		if (bs != null) {
			return bs.getWidth();
		} else {
			return 1;
		}
	}

	/**
	 * Accepts "RRGGBB" with or without a leading "#"; any other length throws. Non-hex digits make
	 * parseInt throw NumberFormatException. Example: "#FF8000" gives r=1.0, g=128/255 (about
	 * 0.502) and b=0.
	 */
	public static PDColor hexToPDColor(String value) throws Exception {
		if (!value.startsWith("#")) {
			value = "#" + value;
		}
		if (value.length() != 7) {
			throw new Exception("value is not hex");
		}

		int rgb = Integer.parseInt(value.substring(1), 16);

		float r = ((rgb & 0xFF0000) >> 16) / 255f;
		float g = ((rgb & 0xFF00) >> 8) / 255f;
		float b = ((rgb & 0xFF) >> 0) / 255f;

		return new PDColor(new float[] { r, g, b }, PDDeviceRGB.INSTANCE);
	}

	/**
	 * After a "#", at most six digits are kept, and a value without "#" is passed on whole.
	 * Color.decode reads the "0x" prefix as hex. Example: "#00FF00AA" becomes "0x00FF00", which is
	 * green. Anything Color.decode rejects yields null instead of an exception.
	 */
	public static final Color hexToColor(String value) {
		String hstr;
		if (value.startsWith("#")) {
			hstr = value.substring(1, Math.min(value.length(), 7));
		} else {
			hstr = value;
		}
		hstr = "0x" + hstr;
		Color c;
		try {
			c = Color.decode(hstr);
		} catch (NumberFormatException nfe) {
			c = null;
		}
		return c;
	}

	/**
	 * Builds a form XObject sized to the widget, with its bbox at the origin. It fills the
	 * background, then strokes the border; the off state stops there and the on state adds a mark.
	 * The widget must have an appearance characteristics dictionary. Missing background or border
	 * colours are written into that dictionary as white and black, so the widget itself is changed
	 * too.
	 */
	private static PDAppearanceStream createCheckBoxAppearanceStream(PDDocument document, PDAnnotationWidget widget, boolean on) throws IOException {
		PDRectangle rect = widget.getRectangle();

		PDAppearanceStream yesAP = new PDAppearanceStream(document);
		yesAP.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
		yesAP.setResources(new PDResources());
		PDPageContentStream yesAPCS = new PDPageContentStream(document, yesAP);

		PDAppearanceCharacteristicsDictionary appearanceCharacteristics = widget.getAppearanceCharacteristics();
		if (appearanceCharacteristics.getBackground() == null) {
			Color backgroundColor = Color.white;
			appearanceCharacteristics.setBackground(new PDColor(backgroundColor.getRGBColorComponents(null), PDDeviceRGB.INSTANCE));
		}
		if (appearanceCharacteristics.getBorderColour() == null) {
			Color borderColor = Color.black;
			appearanceCharacteristics.setBorderColour(new PDColor(borderColor.getRGBColorComponents(null), PDDeviceRGB.INSTANCE));
		}
		PDColor backgroundColor = appearanceCharacteristics.getBackground();
		PDColor borderColor = appearanceCharacteristics.getBorderColour();
		float lineWidth = getLineWidth(widget);
		// draw background and border
		yesAPCS.setLineWidth(lineWidth);
		if (backgroundColor != null) {
			yesAPCS.setNonStrokingColor(backgroundColor);
		}
		yesAPCS.addRect(0, 0, rect.getWidth(), rect.getHeight());
		yesAPCS.fill();
		if (borderColor != null) {
			yesAPCS.setStrokingColor(borderColor);
		}
		// A stroke is centred on its path, so the border rectangle is inset by half the line
		// width. Example: with width 2 on a 20x20 box the path runs from (1,1) at 18x18, and the
		// stroke covers exactly 0 to 20.
		yesAPCS.addRect(lineWidth / 2, lineWidth / 2, rect.getWidth() - lineWidth, rect.getHeight() - lineWidth);
		yesAPCS.stroke();

		if (!on) {
			yesAPCS.close();
			return yesAP;
		}

		// clip to checkbox area, border is not included
		yesAPCS.addRect(lineWidth, lineWidth, rect.getWidth() - 2 * lineWidth, rect.getHeight() - 2 * lineWidth);
		yesAPCS.clip();

		// Caption "8" draws a cross. Any other caption, including the default "4", draws the same
		// check mark glyph in ZapfDingbats.
		String normalCaption = appearanceCharacteristics.getNormalCaption();
		if (normalCaption == null) {
			normalCaption = "4";
		}
		if ("8".equals(normalCaption)) {
			// draw a X
			yesAPCS.setStrokingColor(0f);
			yesAPCS.moveTo(lineWidth * 2, rect.getHeight() - lineWidth * 2);
			yesAPCS.lineTo(rect.getWidth() - lineWidth * 2, lineWidth * 2);
			yesAPCS.moveTo(rect.getWidth() - lineWidth * 2, rect.getHeight() - lineWidth * 2);
			yesAPCS.lineTo(lineWidth * 2, lineWidth * 2);
			yesAPCS.stroke();
		} else {
			// write a char
			PDFont font = PDType1Font.ZAPF_DINGBATS;

			PDType1Font.ZAPF_DINGBATS.codeToName(normalCaption.codePointAt(0));
			String unicode = "✔";

			// set font size in pixels at original zoom
			float fontSizeByWidth = (float) (rect.getWidth() - (lineWidth * 2) - rect.getWidth() * 0.1) / (font.getStringWidth(unicode) / 1000);
			float fontSizeByHeight = (float) ((rect.getHeight() - (lineWidth * 2) - rect.getHeight() * 0.1) / (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000));
			float fontSize = Math.min(fontSizeByWidth, fontSizeByHeight);

			// get real text size in px
			float textWidth = font.getStringWidth(unicode) / 1000 * fontSize;
			float textHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;

			// centrate text in field
			float xOffset = (rect.getWidth() - textWidth) / 2;
			float yOffset = (rect.getHeight() - textHeight) / 2;

			// empirical vertical correction of the glyph position
			yOffset = (float) (yOffset + textHeight * 0.18);

			yesAPCS.setNonStrokingColor(0f);
			yesAPCS.beginText();
			yesAPCS.setFont(PDType1Font.ZAPF_DINGBATS, fontSize);
			yesAPCS.newLineAtOffset(xOffset, yOffset);
			yesAPCS.showText(unicode);
			yesAPCS.endText();
		}

		yesAPCS.close();

		return yesAP;
	}

	/**
	 * Creates an appearance dictionary only when the widget has none, and marks it direct so it is
	 * written inline in the widget dictionary. An existing dictionary is left as it is.
	 */
	public static void initApperance(PDAnnotationWidget widget) throws IOException {
		PDAppearanceDictionary appearance = widget.getAppearance();
		if (appearance == null) {
			// if there is no appearance dictionary, create one
			appearance = new PDAppearanceDictionary();
			appearance.getCOSObject().setDirect(true);
			widget.setAppearance(appearance);
		}
	}

	/**
	 * Only checkbox widgets that have an appearance characteristics dictionary get new streams.
	 * For them, the normal and down appearances share one states dictionary holding Off and Yes,
	 * so the field's on value must be Yes to show the check. Every other widget only gets an empty
	 * appearance dictionary if it lacks one.
	 */
	public static void updateApperance(PDDocument document, PDAnnotationWidget widget, PDField field) throws IOException {
		initApperance(widget);
		PDAppearanceDictionary appearance = widget.getAppearance();

		if (field instanceof PDCheckBox && widget.getAppearanceCharacteristics() != null) {
			// checkbox
			// we need one On state and one Off state for the checkbox
			COSDictionary normalAppearances = new COSDictionary();
			appearance.setNormalAppearance(new PDAppearanceEntry(normalAppearances));
			appearance.setDownAppearance(new PDAppearanceEntry(normalAppearances));

			// creat off state
			normalAppearances.setItem(COSName.Off, createCheckBoxAppearanceStream(document, widget, false));
			// creat on state
			normalAppearances.setItem(COSName.YES, createCheckBoxAppearanceStream(document, widget, true));
		}
	}

	/**
	 * Detaches the first field in the whole tree whose fully qualified name matches, then removes
	 * its widgets from their pages. Returns the removed field, or null when there is no form or no
	 * match. Matching against parent kids and root fields is done by COS dictionary, so different
	 * wrapper objects for the same field still match.
	 */
	public static PDField removeField(PDDocument document, String fullFieldName) throws IOException {
		PDDocumentCatalog documentCatalog = document.getDocumentCatalog();
		PDAcroForm acroForm = documentCatalog.getAcroForm();
		if (acroForm == null) {
			System.out.println("No form defined.");
			return null;
		}
		// Search for the field with the given name
		PDField targetField = null;
		for (PDField field : acroForm.getFieldTree()) {
			if (fullFieldName.equals(field.getFullyQualifiedName())) {
				targetField = field;
				break;
			}
		}

		if (targetField == null) {
			return null;
		}

		// Remove the field from its parent (also counts if acroForm is its
		// parent, of course)
		PDNonTerminalField parentField = targetField.getParent();

		if (parentField != null) {
			// The field we want to delete is not directly under the acroForm object
			List<PDField> childFields = parentField.getChildren();
			for (PDField field : childFields) {
				if (field.getCOSObject().equals(targetField.getCOSObject())) {
					childFields.remove(field);
					parentField.setChildren(childFields);
					break;
				}
			}
		} else {
			// The field we want to delete is directly under the acroForm object
			List<PDField> rootFields = acroForm.getFields();
			for (PDField field : rootFields) {
				if (field.getCOSObject().equals(targetField.getCOSObject())) {
					rootFields.remove(field);
					break;
				}
			}
		}

		removeWidgets(targetField);

		return targetField;
	}

	/**
	 * Terminal fields lose each widget from the annotations of the page the widget names; a widget
	 * with no page reference is left where it is. Non-terminal fields recurse into all their
	 * children, so a whole subtree is covered.
	 */
	static void removeWidgets(PDField targetField) throws IOException {
		if (targetField instanceof PDTerminalField) {
			// Remove this field's widgets from its pages
			List<PDAnnotationWidget> widgets = ((PDTerminalField) targetField).getWidgets();

			for (PDAnnotationWidget widget : widgets) {
				PDPage page = widget.getPage();
				if (page != null) {
					List<PDAnnotation> annotations = page.getAnnotations();
					for (PDAnnotation annotation : annotations) {
						if (annotation.getCOSObject().equals(widget.getCOSObject())) {
							annotations.remove(annotation);
							break;
						}
					}
				}
			}
		} else if (targetField instanceof PDNonTerminalField) {
			// If the current field is non-terminal, apply on all its children:
			List<PDField> childFields = ((PDNonTerminalField) targetField).getChildren();

			// Recursively call this function for all child fields:
			for (PDField field : childFields) {
				removeWidgets(field);
			}
		}
	}

	/**
	 * Depth-first, every nameless kid takes its parent's partial name. A kid named this way passes
	 * the name on to its own nameless kids. Example: under "A", a nameless kid and its nameless
	 * grandchild both become "A".
	 */
	public static void normalizeField(PDField field) {
		if (field instanceof PDNonTerminalField) {
			List<PDField> kids = ((PDNonTerminalField) field).getChildren();
			for (PDField kid : kids) {
				if (kid.getPartialName() == null) {
					kid.setPartialName(kid.getParent().getPartialName());
				}
				normalizeField(kid);
			}
		}
	}

	/**
	 * The page number in the properties is 1-based. The designer's y is measured from the top and
	 * is flipped here. Example: page height 800, x=50, y=100, width 150, height 50 gives
	 * lower-left (50, 650) and upper-right (200, 700). The widget is added to the page's
	 * annotations, but the field is not added to the form's field list here.
	 */
	public static PDSignatureField createSignatureField(PDDocument doc, PDVisibleSigProperties visibleSignatureProperties) throws IOException {
		PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
		PDSignatureField f = new PDSignatureField(acroForm);
		PDPage docPage = doc.getPage(visibleSignatureProperties.getPage() - 1);
		PDAnnotationWidget widget = f.getWidgets().get(0);
		widget.setPage(docPage);
		widget.setPrinted(true);
		PDVisibleSignDesigner designer = visibleSignatureProperties.getPdVisibleSignature();
		PDRectangle rect = new PDRectangle();
		rect.setUpperRightX(designer.getxAxis() + designer.getWidth());
		rect.setUpperRightY(designer.getPageHeight() - designer.getyAxis());
		rect.setLowerLeftY(designer.getPageHeight() - designer.getyAxis() - designer.getHeight());
		rect.setLowerLeftX(designer.getxAxis());
		widget.setRectangle(rect);
		docPage.getAnnotations().add(widget);
		return f;
	}

	/**
	 * A blank name appends the field at the root unchanged. For "a.b.c", a and b reuse an existing
	 * non-terminal field with that partial name at their level, or are created, and the new field
	 * is renamed to c under b. A terminal field named a or b is never reused, and the leaf is
	 * always appended even if a sibling already has its name.
	 */
	public static void addField(PDAcroForm acroForm, String fullyQualifiedName, PDField newField) {
		if (StringUtils.isBlank(fullyQualifiedName)) {
			acroForm.getFields().add(newField);
			return;
		}

		// Parse field names (split on ".")
		List<String> names = new LinkedList<String>(Arrays.asList(fullyQualifiedName.split("\\.")));

		Iterator<String> iterator = names.iterator();
		PDNonTerminalField parent = null;
		while (iterator.hasNext()) {
			String name = iterator.next();

			PDField field = null;
			boolean existing = false;

			// Any level except the last is a non-terminal node.
			// A non-terminal node may already exist.
			if (iterator.hasNext()) {
				List<PDField> fields;
				if (parent == null) {
					fields = acroForm.getFields();
				} else {
					fields = parent.getChildren();
				}

				for (PDField f : fields) {
					if (!(f instanceof PDNonTerminalField)) {
						// only non-terminal fields can be reused as parents
						continue;
					}

					PDNonTerminalField nf = (PDNonTerminalField) f;
					// Check if the existing, non-terminal field matches the name
					// on the current level
					if (name.equals(nf.getPartialName())) {
						field = nf;
						existing = true;
						break;
					}
				}

				if (field == null) {
					// create a new non-terminal field
					field = new PDNonTerminalField(acroForm);
					field.setPartialName(name);
					// Clears the field flags: they are inherited, and bit 1 (ReadOnly) would make the
					// new leaf read-only.
					field.getCOSObject().setInt(COSName.FF, 0);
				}
			} else {
				// The final level (i.e. the leaf node):
				field = newField;
				field.setPartialName(name);
				System.out.println("get new field");
			}

			if (!existing) {
				if (parent != null) {
					List<PDField> childrenList = parent.getChildren();
					childrenList.add(field);
					parent.setChildren(childrenList);

					// Make sure the new field is aware of its parent
					field.getCOSObject().setItem(COSName.PARENT, parent.getCOSObject());
				} else {
					acroForm.getFields().add(field);
				}
			}

			// Only non-terminal fields become the parent for the next level; the leaf is always
			// the last name, so the loop ends after it.
			if (field instanceof PDNonTerminalField) {
				parent = (PDNonTerminalField) field;
			}
		}
	}

	/**
	 * Ensures the catalog has an AcroForm. The NeedAppearances flag is removed only when the form
	 * has no fields, and a form with fields keeps it as it is.
	 */
	public static void prepareAcroform(PDDocument doc) {
		PDDocumentCatalog catalog = doc.getDocumentCatalog();
		PDAcroForm acroForm = catalog.getAcroForm();
		if (acroForm == null) {
			acroForm = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(acroForm);
		}

		PDResources res = acroForm.getDefaultResources();
		if (res == null) {
			res = new PDResources();
		}

		if (acroForm.getNeedAppearances()) {
			if (acroForm.getFields().isEmpty()) {
				acroForm.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
			}
		}

	}

	/**
	 * Reads only the first kid of the embedded-files tree, or the root node of a tree without kids,
	 * and returns a copy of its names. Returns null when there is no tree or no such node with
	 * names.
	 */
	public static Map<String, PDComplexFileSpecification> getDocumentAttachmentMap(PDDocument parentDoc) throws IOException {
		PDDocumentNameDictionary documentNameDictionary = new PDDocumentNameDictionary(parentDoc.getDocumentCatalog());
		PDEmbeddedFilesNameTreeNode existingEmbededFilesNameTreeNode = documentNameDictionary.getEmbeddedFiles();
		List<PDNameTreeNode<PDComplexFileSpecification>> existingKids = getAttachmentNameNodes(existingEmbededFilesNameTreeNode);
		if (!existingKids.isEmpty() && existingKids.get(0).getNames() != null) {
			return new HashMap<>(existingKids.get(0).getNames());
		}
		return null;
	}

	/**
	 * The nodes of an embedded-files tree that hold its names: its kids, or the root itself when
	 * it has no kids. No tree gives no nodes.
	 */
	private static List<PDNameTreeNode<PDComplexFileSpecification>> getAttachmentNameNodes(PDEmbeddedFilesNameTreeNode tree) {
		if (tree == null) {
			return Collections.emptyList();
		}
		return tree.getKids() != null ? tree.getKids() : Collections.singletonList(tree);
	}

	/**
	 * Returns the name itself if it is free, otherwise the first free name with suffix "_n" for n
	 * of 1 or more, by recursing with counter+1. Example: a map with "doc" and "doc_1" gives
	 * "doc_2". With counter 0, a free base name is still checked as "doc_0", and if that is taken
	 * the search moves on to "doc_1". Any exception yields "Attachment".
	 */
	public static String validateAttachmentName(String attachmentName, Map<String, PDComplexFileSpecification> dictionary, int currentCounter) {
		int counter = currentCounter;
		try {
			switch (counter) {
				case 0:
					if (dictionary.containsKey(attachmentName)) {
						counter++;
						return validateAttachmentName(attachmentName, dictionary, counter);
					}
			}

			if (dictionary.containsKey(attachmentName + "_" + counter)) {
				counter++;
				return validateAttachmentName(attachmentName, dictionary, counter);
			}

		} catch (Exception e) {
			return "Attachment";
		}

		switch (counter) {
			case 0:
				return attachmentName;
			default:
				return attachmentName + "_" + counter;
		}
	}

	/**
	 * All kids of an existing embedded-files tree are flattened into one names map, which becomes
	 * the single kid of the root node. Names from the second kid onward are renamed on a clash
	 * using the suffix scheme. Their file name is rewritten with the new name and the old
	 * extension. An existing tree must have names in its first kid, or in its root if it has no kids.
	 */
	public static void addAttachmentToPDFile(PDDocument parentDoc, byte[] attachmentByteArray, String attName, String attFileType) throws IOException {
		PDDocumentNameDictionary documentNameDictionary = new PDDocumentNameDictionary(parentDoc.getDocumentCatalog());
		PDEmbeddedFilesNameTreeNode existingEmbededFilesNameTreeNode = documentNameDictionary.getEmbeddedFiles();

		Map<String, PDComplexFileSpecification> dictionaryWithExistingAttachments;
		// With no existing tree, a new root and an empty map are used, and the attachment name is
		// taken without a clash check.
		if (existingEmbededFilesNameTreeNode == null) {
			existingEmbededFilesNameTreeNode = new PDEmbeddedFilesNameTreeNode();
			dictionaryWithExistingAttachments = new HashMap<>();
		} else {
			List<PDNameTreeNode<PDComplexFileSpecification>> existingKids = getAttachmentNameNodes(existingEmbededFilesNameTreeNode);
			dictionaryWithExistingAttachments = new HashMap<>(existingKids.get(0).getNames());
			for (int i = 1; i < existingKids.size(); i++) {
				Map<String, PDComplexFileSpecification> currAtt = existingKids.get(i).getNames();
				Iterator<String> iterator = currAtt.keySet().iterator();
				while (iterator.hasNext()) {
					String key = iterator.next();
					String validatedKey = validateAttachmentName(key, dictionaryWithExistingAttachments, 0);
					PDComplexFileSpecification validatedAtt = currAtt.get(key);
					// The extension is whatever follows the last dot, so a file name without a dot
					// keeps its whole name as the extension. The file name is rewritten even when
					// the key is unchanged. Example: key "scan" with file "scan.pdf" clashes, so
					// it becomes key "scan_1" with file "scan_1.pdf".
					String[] validatedAttFileTypeArray = validatedAtt.getFile().split("\\.");
					String validatedAttFileType = validatedAttFileTypeArray[validatedAttFileTypeArray.length - 1];
					validatedAtt.setFile(validatedKey + "." + validatedAttFileType);
					dictionaryWithExistingAttachments.put(validatedKey, currAtt.get(key));
				}
			}
			// The new attachment's name goes through the same suffix scheme against everything
			// merged so far.
			attName = validateAttachmentName(attName, dictionaryWithExistingAttachments, 0);
		}

		PDComplexFileSpecification uploadedAttachmentFileComplexSpecifictaion = new PDComplexFileSpecification();
		// The map key is the bare name, while the file name adds attFileType after a dot:
		// "invoice" with "pdf" becomes "invoice.pdf".
		uploadedAttachmentFileComplexSpecifictaion.setFile(attName + "." + attFileType);
		ByteArrayInputStream uploadedAttachmentInputStream = new ByteArrayInputStream(attachmentByteArray);
		PDEmbeddedFile embededFileFromUploadedAttachment = new PDEmbeddedFile(parentDoc, uploadedAttachmentInputStream);

		uploadedAttachmentFileComplexSpecifictaion.setEmbeddedFile(embededFileFromUploadedAttachment);
		PDEmbeddedFilesNameTreeNode newEmbededFileTreeNode = new PDEmbeddedFilesNameTreeNode();

		dictionaryWithExistingAttachments.put(attName, uploadedAttachmentFileComplexSpecifictaion);
		newEmbededFileTreeNode.setNames(dictionaryWithExistingAttachments);

		List<PDEmbeddedFilesNameTreeNode> kids = new ArrayList<>();
		kids.add(newEmbededFileTreeNode);
		// The root gets exactly one kid holding every name, so any earlier kids are replaced by
		// this merged node.
		existingEmbededFilesNameTreeNode.setKids(kids);

		documentNameDictionary.setEmbeddedFiles(existingEmbededFilesNameTreeNode);
		// The embedded-files tree and the names dictionary are set back on the catalog, so the
		// catalog points at the rebuilt tree.
		parentDoc.getDocumentCatalog().setNames(documentNameDictionary);
	}
}
