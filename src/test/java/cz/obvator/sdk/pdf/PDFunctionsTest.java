/*
 * Exercises the PDF helper functions on small documents built by TestData. It covers building and
 * removing fields in a dotted-name tree, generating free field names, rewriting default appearance
 * strings, and creating and finding signature fields by position. It also covers converting
 * between percents and points on upright and rotated pages, embedding attachments under unique
 * names, and saving changes to a signed file without breaking its signature. Tests that build form
 * content from a blank PDF call prepareAcroform first.
 */
package cz.obvator.sdk.pdf;

import static cz.obvator.sdk.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import cz.obvator.sdk.enums.SignType;
import cz.obvator.sdk.sign.CreateVisibleSignature;
import cz.obvator.sdk.sign.Sign;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PDFunctionsTest {

	/**
	 * JUnit creates this directory for each test and deletes it afterwards; it holds output files
	 * and is also the working directory passed to signDocument.
	 */
	@TempDir
	File dir;

	/**
	 * The widget is added to the page's annotation list here, so the annotation counts asserted
	 * later include it.
	 */
	private static PDTextField textField(PDAcroForm form, PDPage page) throws Exception {
		PDTextField field = new PDTextField(form);
		PDAnnotationWidget widget = field.getWidgets().get(0);
		widget.setRectangle(new PDRectangle(50, 50, 100, 20));
		widget.setPage(page);
		page.getAnnotations().add(widget);
		return field;
	}

	@Test
	void formFieldTree() throws Exception {
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			PDFunctions.prepareAcroform(doc);
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			PDPage page = doc.getPage(0);
			// party.buyer creates a non-terminal party with the leaf buyer, and party.seller
			// reuses that node, so the form root holds party and Text3: two fields.
			PDFunctions.addField(form, "party.buyer", textField(form, page));
			PDFunctions.addField(form, "party.seller", textField(form, page));
			PDFunctions.addField(form, "Text3", textField(form, page));

			assertEquals(2, form.getFields().size());
			assertTrue(form.getField("party") instanceof PDNonTerminalField);
			assertTrue(form.getField("party.seller") instanceof PDTextField);
			// the new parent passes no ReadOnly flag on to its leaves
			assertEquals(0, form.getField("party.seller").getFieldFlags());
			// One widget was added per text field, so the count is three whatever the shape of the
			// field tree.
			assertEquals(3, page.getAnnotations().size());
			JSONObject text = new JSONObject().put("type", "textField");
			// The type name's prefix is followed by the lowest unused number. Text3 exists but
			// Text1 is free, so Text1 comes first, and Text2 once Text1 is added.
			assertEquals("Text1", PDFunctions.generateName(text, form));
			PDFunctions.addField(form, "Text1", textField(form, page));
			assertEquals("Text2", PDFunctions.generateName(text, form));
			assertEquals("CheckBox1", PDFunctions.generateName(new JSONObject().put("type", "checkBox"), form));

			// Removal returns the detached field, but the page still lists three annotations
			// afterwards; an unknown name gives null rather than an exception.
			PDField buyer = PDFunctions.removeField(doc, "party.buyer");
			assertEquals("buyer", buyer.getPartialName());
			assertNull(form.getField("party.buyer"));
			assertEquals(3, page.getAnnotations().size());
			assertNull(PDFunctions.removeField(doc, "party.nobody"));

			PDNonTerminalField party = (PDNonTerminalField) form.getField("party");
			// Deleting T leaves a nameless kid, and normalizeField gives it its parent's name,
			// party.
			party.getChildren().get(0).getCOSObject().removeItem(COSName.T);
			PDFunctions.normalizeField(party);
			assertEquals("party", party.getChildren().get(0).getPartialName());
		}
	}

	@Test
	void fieldAppearances() throws Exception {
		// The font and size operands before Tf are replaced wherever Tf sits in the string, and
		// the colour part is kept.
		assertEquals("/Arial 8 Tf 0 g", PDFunctions.newDefaultAppearance("/Helv 10 Tf 0 g", "Arial", "8"));
		assertEquals("0 g /Arial 8 Tf", PDFunctions.newDefaultAppearance("0 g /Helv 0 Tf", "Arial", "8"));
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			PDFunctions.prepareAcroform(doc);
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			PDTextField text = textField(form, doc.getPage(0));
			text.setDefaultAppearance("/Helv 10 Tf 0 g");
			PDFunctions.defaultAppearance(text, "Cour", "9");
			assertEquals("/Cour 9 Tf 0 g", text.getDefaultAppearance());
			text.setMultiline(true);
			PDFunctions.defaultAppearance(text, "Helv", "9");
			// For a multiline field the requested size 9 becomes 0, which means auto size in a PDF
			// appearance string.
			assertEquals("/Helv 0 Tf 0 g", text.getDefaultAppearance());

			PDCheckBox box = new PDCheckBox(form);
			PDAnnotationWidget widget = box.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(100, 100, 20, 20));
			widget.setAppearanceCharacteristics(new PDAppearanceCharacteristicsDictionary(new COSDictionary()));
			PDFunctions.updateApperance(doc, widget, box);
			COSDictionary normal = (COSDictionary) widget.getAppearance().getNormalAppearance().getCOSObject();
			assertNotNull(normal.getDictionaryObject(COSName.Off));
			assertNotNull(normal.getDictionaryObject(COSName.YES));
		}
	}

	@Test
	void signatureFieldByPosition() throws Exception {
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			PDFunctions.prepareAcroform(doc);
			PDVisibleSignDesigner designer = new PDVisibleSignDesigner(doc, drawing(), 1);
			// Designer coordinates are measured from the top left, so on a 792-point page y 150
			// with height 50 gives a lower-left y of 792 - 150 - 50 = 592.
			designer.xAxis(100).yAxis(150).width(200).height(50);
			PDVisibleSigProperties properties = new PDVisibleSigProperties();
			properties.page(1).setPdVisibleSignature(designer);
			PDSignatureField field = PDFunctions.createSignatureField(doc, properties);
			doc.getDocumentCatalog().getAcroForm().getFields().add(field);

			PDRectangle rect = field.getWidgets().get(0).getRectangle();
			assertEquals(792 - 150 - 50, rect.getLowerLeftY(), 0.01);
			// The lookup takes the same top-left based numbers as the designer, and moving y by 10
			// finds nothing.
			assertSame(field.getCOSObject(), PDFunctions.findPDSignatureFieldByPosition(doc, 100, 150, 200, 50).getCOSObject());
			assertNull(PDFunctions.findPDSignatureFieldByPosition(doc, 100, 160, 200, 50));
			// a widget without a page reference is found on the page that lists it
			field.getWidgets().get(0).getCOSObject().removeItem(COSName.P);
			assertSame(field.getCOSObject(), PDFunctions.findPDSignatureFieldByPosition(doc, 100, 150, 200, 50).getCOSObject());
		}
	}

	@Test
	void positionsOnUprightAndRotatedPages() throws Exception {
		try (PDDocument doc = PDDocument.load(pdf(0, 90))) {
			PDPage upright = doc.getPage(0);
			PDPage rotated = doc.getPage(1);
			// On the 612 x 792 page, x 306 is 50 % of the width and y 79.2 is 10 % of the height.
			assertEquals(new Rectangle2D.Float(50, 10, 10, 10), PDFunctions.convertPTtoPercent(upright, 306, 79.2f, 0, 79.2f));
			assertEquals(new Rectangle2D.Float(306, 79.2f, 61.2f, 61.2f), PDFunctions.convertPercentToPT(upright, 50, 10, 10, 0));
			// the rotated page is 792 wide and 612 high
			assertEquals(new Rectangle2D.Float(396, 61.2f, 79.2f, 61.2f), PDFunctions.convertPercentToPT(rotated, 50, 10, 10, 10));

			// x is 10 % of 612 = 61.2, the width is 20 % of 612 = 122.4, and the height is 20 % of
			// 792 = 158.4. The lower-left y is flipped from the top: 792 - 79.2 - 158.4 = 554.4.
			PDRectangle pd = PDFunctions.convertPercentToPDPosition(upright, 10, 10, 20, 20);
			assertArrayEquals(new float[] { 61.2f, 554.4f, 122.4f, 158.4f },
					new float[] { pd.getLowerLeftX(), pd.getLowerLeftY(), pd.getWidth(), pd.getHeight() }, 0.01f);
			// The same percents are taken of the displayed 792 x 612 size: x 79.2, width 158.4 and
			// height 122.4, with y = 612 - 61.2 - 122.4 = 428.4.
			pd = PDFunctions.convertPercentToPDPosition(rotated, 10, 10, 20, 20);
			assertArrayEquals(new float[] { 79.2f, 428.4f, 158.4f, 122.4f },
					new float[] { pd.getLowerLeftX(), pd.getLowerLeftY(), pd.getWidth(), pd.getHeight() }, 0.01f);
			// Points from the top are flipped the same way: 792 - 50 - 50 = 692.
			assertEquals(692, PDFunctions.convertPTToPDPosition(upright, 10, 50, 20, 50).getLowerLeftY(), 0.01);

			PDRectangle a = new PDRectangle(10, 10, 20, 20);
			PDRectangle b = new PDRectangle(10.001f, 10, 20, 20);
			// Values 0.001 apart count as equal only in the tolerant mode, 0.1 apart fails even
			// there, and a null rectangle gives false.
			assertTrue(PDFunctions.PDPositionCompaire(a, b, true));
			assertFalse(PDFunctions.PDPositionCompaire(a, b, false));
			assertFalse(PDFunctions.PDPositionCompaire(a, new PDRectangle(10.1f, 10, 20, 20), true));
			assertFalse(PDFunctions.PDPositionCompaire(a, null, false));
		}
	}

	@Test
	void attachments() throws Exception {
		File file = new File(dir, "attached.pdf");
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			// A PDF without a names dictionary has no attachment map, so the lookup gives null
			// rather than an empty map.
			assertNull(PDFunctions.getDocumentAttachmentMap(doc));
			PDFunctions.addAttachmentToPDFile(doc, "first".getBytes(), "terms", "txt");
			// The second attachment under the same name is stored as terms_1 with file name
			// terms_1.txt, so neither one overwrites the other.
			PDFunctions.addAttachmentToPDFile(doc, "second".getBytes(), "terms", "txt");
			doc.save(file);
		}
		try (PDDocument doc = PDDocument.load(file)) {
			Map<String, PDComplexFileSpecification> map = PDFunctions.getDocumentAttachmentMap(doc);
			assertEquals("terms.txt", map.get("terms").getFile());
			assertEquals("terms_1.txt", map.get("terms_1").getFile());
			assertArrayEquals("second".getBytes(), map.get("terms_1").getEmbeddedFile().toByteArray());
		}
		// a tree that keeps its names in the root node, without kids
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			PDComplexFileSpecification terms = new PDComplexFileSpecification();
			terms.setFile("terms.txt");
			PDEmbeddedFilesNameTreeNode root = new PDEmbeddedFilesNameTreeNode();
			root.setNames(Collections.singletonMap("terms", terms));
			PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
			names.setEmbeddedFiles(root);
			doc.getDocumentCatalog().setNames(names);
			// Names kept directly in the root node are read as well, and adding a duplicate there
			// still picks terms_1.
			assertEquals(Collections.singleton("terms"), PDFunctions.getDocumentAttachmentMap(doc).keySet());
			PDFunctions.addAttachmentToPDFile(doc, "second".getBytes(), "terms", "txt");
			assertEquals(new HashSet<>(Arrays.asList("terms", "terms_1")), PDFunctions.getDocumentAttachmentMap(doc).keySet());
		}
		Map<String, PDComplexFileSpecification> names = new HashMap<>();
		assertEquals("a", PDFunctions.validateAttachmentName("a", names, 0));
		names.put("a", null);
		names.put("a_1", null);
		// With a and a_1 taken, the suffix climbs until a free name is found, giving a_2; with no
		// map at all, the name Attachment is returned.
		assertEquals("a_2", PDFunctions.validateAttachmentName("a", names, 0));
		assertEquals("Attachment", PDFunctions.validateAttachmentName("a", null, 0));
	}

	/** A page whose text field "shared" is shown by two widgets, each drawing the value "old". */
	private static byte[] sharedField() throws Exception {
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			PDFunctions.prepareAcroform(doc);
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			form.setDefaultResources(new PDResources());
			form.getDefaultResources().put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);
			PDTextField shared = new PDTextField(form);
			shared.setPartialName("shared");
			shared.setDefaultAppearance("/Helv 10 Tf 0 g");
			List<PDAnnotationWidget> widgets = new ArrayList<>();
			// Two widgets at y 300 and y 400 share one field, so setting its value has to redraw
			// both appearances.
			for (int y : new int[] { 300, 400 }) {
				PDAnnotationWidget widget = new PDAnnotationWidget();
				widget.setRectangle(new PDRectangle(50, y, 100, 20));
				widget.setPage(doc.getPage(0));
				doc.getPage(0).getAnnotations().add(widget);
				widgets.add(widget);
			}
			shared.setWidgets(widgets);
			form.getFields().add(shared);
			// The value is set only after the widgets are attached and the Helv font resource
			// exists, because each widget's appearance is drawn with that font.
			shared.setValue("old");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	@Test
	void savingSignedDocumentKeepsItsSignature() throws Exception {
		// The signed bytes are kept so they can be compared with the file after the later save.
		byte[] signed = Sign.signDocument(sharedField(), null, null, signData(), KEYSTORE, PIN, design(SignType.DIGITAL), dir,
				null, false, null).getSignedDocument();
		File file = new File(dir, "signed.pdf");
		Files.write(file.toPath(), signed);
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			assertFalse(PDFunctions.isDocumentSigned(doc));
		}
		try (PDDocument doc = PDDocument.load(file)) {
			assertTrue(PDFunctions.isDocumentSigned(doc));
			PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
			PDTextField note = textField(form, doc.getPage(0));
			PDFunctions.addField(form, "note", note);
			// The new field and the changed field both go through saveField before saveDocument,
			// and the asserts below show that both changes reach the saved file.
			PDFunctions.saveField(note, true);
			PDField shared = form.getField("shared");
			shared.setValue("new");
			PDFunctions.saveField(shared, true);
			PDFunctions.saveDocument(doc, file, true);
		}
		byte[] saved = Files.readAllBytes(file.toPath());
		// The first signed.length bytes are unchanged, so the edits were appended after the signed
		// revision, and verify shows the signature still checks against its byte range.
		assertArrayEquals(signed, Arrays.copyOf(saved, signed.length));
		assertEquals(1, verify(saved));
		try (PDDocument doc = PDDocument.load(saved)) {
			assertNotNull(doc.getDocumentCatalog().getAcroForm().getField("note"));
			// the appearance of each widget kid is saved with the new value
			for (PDAnnotationWidget widget : ((PDTextField) doc.getDocumentCatalog().getAcroForm().getField("shared")).getWidgets()) {
				assertTrue(new String(widget.getNormalAppearanceStream().getContentStream().toByteArray()).contains("(new)"));
			}
		}
	}

	@Test
	void coloursTypesAndNames() throws Exception {
		// FF8000 splits into 255, 128 and 0, each divided by 255: 1, about 0.502 and 0.
		assertArrayEquals(new float[] { 1f, 128 / 255f, 0f }, PDFunctions.hexToPDColor("FF8000").getComponents(), 0.001f);
		assertThrows(Exception.class, () -> PDFunctions.hexToPDColor("#FF80"));
		// The last two digits do not change the result, which equals opaque Color.GREEN.
		assertEquals(Color.GREEN, PDFunctions.hexToColor("#00FF00AA"));
		// Invalid hex digits give null here, whereas hexToPDColor throws on a string that is too
		// short.
		assertNull(PDFunctions.hexToColor("#zz0000"));
		assertEquals(new Color(255, 128, 0), CreateVisibleSignature.hex2Rgb("#FF8000"));
		assertEquals(SignType.BIOMETRIC, SignType.getTypeById(1));
		assertEquals(SignType.DIGITAL, SignType.getTypeById(2));
		assertNull(SignType.getTypeById(3));
		// With counter 3, my_doc_3.pdf becomes my_doc_4.pdf in the same directory, keeping the
		// extension.
		assertEquals(new File("/docs", "my_doc_4.pdf"), CreateVisibleSignature.getNewDocumentName(new File("/docs/my_doc_3.pdf"), 3));
	}
}
