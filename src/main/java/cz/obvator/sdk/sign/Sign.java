/*
 * Provides static entry points that hand signing to CreateVisibleSignature for one document or for
 * a batch. Any exception is logged and turned into a null return, so callers must check for null
 * rather than catch errors.
 */
package cz.obvator.sdk.sign;

import cz.obvator.sdk.dto.DocumentDetail;
import cz.obvator.sdk.dto.SignData;
import cz.obvator.sdk.dto.SignOutput;
import cz.obvator.sdk.dto.SignatureDesign;
import cz.obvator.sdk.utils.Utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Sign {

	private static Logger LOG = LogManager.getLogger(Sign.class);

	/**
	 * Sign document
	 * @param sigImg base64 encoded signature image, may be null
	 * @return signing output, or null if signing failed
	 */
	public static SignOutput signDocument(byte[] docToSign, String dataPackage, String sigImg, SignData sf, byte[] certByte,
			char[] password, SignatureDesign sd, File fontsFolder, String alias, boolean demo, Integer sigId) {
		try {
			BufferedImage bi = null;
			if (sigImg != null) {
				// ImageIO.read returns null when no installed reader recognizes the bytes, so the
				// check below turns that case into an error.
				bi = ImageIO.read(new ByteArrayInputStream(Utils.decodeBase64(sigImg)));
				if (bi == null)
					throw new IOException("Signature image is in no readable image format.");
			}
			// A null image is passed on as is when no signature image was supplied.
			return CreateVisibleSignature.createSignatureWithDesigner(certByte, password, docToSign, 0, bi,
					dataPackage, sd, fontsFolder, sf, false, null, alias, demo, sigId);
		} catch (Exception e) {
			LOG.error("Error signing document.", e);
			return null;
		}
	}

	/**
	 * Multisigning of documents
	 * 
	 * @return signing outputs, or null if signing failed
	 */
	public static ArrayList<SignOutput> multiSignDocuments(ArrayList<DocumentDetail> sigDetail, byte[] certByte,
			char[] password, File fontsFolder, String alias, boolean demo) {
		try {
			// The whole batch either returns its list of outputs or, on any exception, null with
			// no partial results.
			return CreateVisibleSignature.createSignatureWithDesigner(sigDetail, certByte, password,
					fontsFolder, false, null, alias, demo);
		} catch (Exception e) {
			LOG.error("Error signing document.", e);
			return null;
		}
	}

}
