/*
 * Checks the certifying signature that ObvaTorCreateSignature.createSignature adds to a TestData
 * PDF written into a JUnit temporary folder. Every call goes through the sign helper, so only the
 * input file and the visible flag vary. Results are reloaded with PDFBox, and a document already
 * locked against changes must make the call throw.
 */
package cz.obvator.sdk.sign;

import static cz.obvator.sdk.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ObvaTorCreateSignature's certifying signature.
 */
class ServerSignatureTest {

	@TempDir
	File dir;

	private String sign(File document, boolean visible) throws Exception {
		return ObvaTorCreateSignature.createSignature(loadKeystore(), PIN, document, 1, null, null, null, "Prague",
				"Approved", visible, 10, 10, 1, 12, "dd.MM.yyyy", Color.BLACK);
	}

	@Test
	void certifyingSignatureInTheNextVersion() throws Exception {
		// Each round rewrites the input, so the invisible run also starts from an unsigned file
		// and again expects the number in the name to rise from 1 to 2.
		for (boolean visible : new boolean[] { true, false }) {
			File document = new File(dir, "my_contract_1.pdf");
			Files.write(document.toPath(), pdf(0));
			File signed = new File(sign(document, visible));

			assertEquals("my_contract_2.pdf", signed.getName());
			byte[] bytes = Files.readAllBytes(signed.toPath());
			assertEquals(1, verify(bytes));
			try (PDDocument doc = PDDocument.load(bytes)) {
				// DocMDP permission 2 still allows form filling and further signing after
				// certification.
				assertEquals(2, SigUtils.getMDPPermission(doc));
				PDSignature signature = doc.getLastSignatureDictionary();
				assertEquals("Approved", signature.getReason());
				PDSignatureField field = doc.getSignatureFields().get(0);
				// the invisible one carries a transparent 1 x 1 image at half size
				assertEquals(visible, field.getWidgets().get(0).getRectangle().getWidth() > 1, "visible " + visible);
			}
		}
	}

	@Test
	void documentForbiddingChangesIsRefused() throws Exception {
		File document = new File(dir, "locked_1.pdf");
		try (PDDocument doc = PDDocument.load(pdf(0))) {
			// DocMDP permission 1 allows no changes at all, so adding a further signature must be
			// refused.
			SigUtils.setMDPPermission(doc, new PDSignature(), 1);
			doc.save(document);
		}
		assertThrows(IllegalStateException.class, () -> sign(document, true));
	}
}
