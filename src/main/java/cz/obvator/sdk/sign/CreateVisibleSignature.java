/*
 * Builds visible PDF signatures with PDFBox and a Java2D renderer. The static
 * createSignatureWithDesigner entry points load a PKCS12 keystore and convert percentage-based box
 * geometry into PDF units for the target page. They render the appearance image with
 * signatureImageOrig, then call setVisibleSignDesigner before setVisibleSignatureProperties,
 * because the properties capture whichever designer is current. signPDF then adds or reuses a
 * signature field, writes custom entries into the signature dictionary and saves an incremental
 * revision, optionally followed by LTV data. revokeSignPDF runs the reverse path: it clears a
 * named field's signature value and first widget appearance.
 */
package cz.obvator.sdk.sign;

import cz.obvator.sdk.dto.DocumentDetail;
import cz.obvator.sdk.dto.SignData;
import cz.obvator.sdk.dto.SignOutput;
import cz.obvator.sdk.dto.SignatureDesign;
import cz.obvator.sdk.dto.SignatureDetail;
import cz.obvator.sdk.dto.TSAData;
import cz.obvator.sdk.enums.SignType;
import cz.obvator.sdk.exceptions.SignatureComplexityException;
import cz.obvator.sdk.pdf.PDFunctions;
import cz.obvator.sdk.utils.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.examples.signature.SigUtils;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Instances carry the designer, properties and options between the setter calls and signPDF, and
 * pass themselves to PDFBox as the SignatureInterface when external signing is off.
 */
public class CreateVisibleSignature extends CreateSignatureBase {

	/**
	 * Kept as a field so it can be closed only after the document is saved; PDFBox reads the
	 * visual template from the options during the save.
	 */
	private SignatureOptions signatureOptions;

	/**
	 * Replaced on every setVisibleSignDesigner call; only the designer current at the next
	 * setVisibleSignatureProperties call is attached to the properties.
	 */
	private PDVisibleSignDesigner visibleSignDesigner;

	/**
	 * One properties object is reused for every signPDF call on an instance; each setter
	 * overwrites its values rather than starting fresh.
	 */
	private final PDVisibleSigProperties visibleSignatureProperties = new PDVisibleSigProperties();

	private boolean lateExternalSigning = false;

	private static Logger LOG = LogManager.getLogger(CreateVisibleSignature.class);

	/**
	 * Minimum height, before scaling, of the top and bottom text bands in signatureImageOrig; the
	 * band grows to 15% of the canvas height when that is larger.
	 */
	public static int SIGNATURE_GAP = 30;

	/**
	 * Filled only by the constructor when no alias is given; signPDF prefers it over the signer
	 * name from the properties.
	 */
	private String certName;

	/**
	 * Places the image at x,y with the given width and height in PDF units on a 1-based page, then
	 * lets the designer correct the position for a rotated page.
	 */
	public void setVisibleSignDesigner(PDDocument d, float x, float y, float width, float height, int zoomPercent,
			BufferedImage imageStream, int page) throws IOException {
		visibleSignDesigner = new PDVisibleSignDesigner(d, imageStream, page);
		visibleSignDesigner.xAxis(x).yAxis(y).width(width).height(height).zoom(zoomPercent).adjustForRotation();
	}

	/**
	 * Builds a designer from the image alone, with no page or position, so the caller must supply
	 * placement elsewhere.
	 */
	public void setVisibleSignDesigner(int zoomPercent, InputStream imageStream) throws IOException {
		visibleSignDesigner = new PDVisibleSignDesigner(imageStream);
		visibleSignDesigner.zoom(zoomPercent);
	}

	/**
	 * The page is 1-based: signPDF subtracts one before handing it to SignatureOptions.
	 */
	public void setVisibleSignatureProperties(String name, String location, String reason, int preferredSize,
			int page, boolean visualSignEnabled) {
		visibleSignatureProperties.signerName(name).signerLocation(location).signatureReason(reason)
				.preferredSize(preferredSize).page(page).visualSignEnabled(visualSignEnabled)
				.setPdVisibleSignature(visibleSignDesigner);
	}

	/**
	 * Leaves the preferred size and page unchanged from any earlier call on this instance.
	 */
	public void setVisibleSignatureProperties(String name, String location, String reason, boolean visualSignEnabled) {
		visibleSignatureProperties.signerName(name).signerLocation(location).signatureReason(reason)
				.visualSignEnabled(visualSignEnabled).setPdVisibleSignature(visibleSignDesigner);
	}

	/**
	 * Initialize the signature creator with a keystore (pkcs12) and pin that
	 * should be used for the signature.
	 *
	 * @param keystore
	 *            is a pkcs12 keystore.
	 * @param pin
	 *            is the pin for the keystore / private key
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchProviderException
	 */
	public CreateVisibleSignature(KeyStore keystore, char[] pin, String useAlias) throws KeyStoreException,
			UnrecoverableKeyException, NoSuchAlgorithmException, IOException, CertificateException,
			NoSuchProviderException {
		super(keystore, pin, useAlias);
		// without an alias, take the signer name from the first certificate's CN and e-mail alternative names
		if (useAlias == null || useAlias.trim().isEmpty()) {
			// Only the first alias in the keystore is inspected, whatever entries follow it.
			Enumeration<String> aliases = keystore.aliases();
			if (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);
				X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
				// The first CN RDN is used; if it is multi-valued every value is logged, but only
				// the first becomes the name.
				RDN cn = x500name.getRDNs(BCStyle.CN)[0];
				AttributeTypeAndValue[] vals = cn.getTypesAndValues();
				for (int i = 0; i < vals.length; i++) {
					LOG.debug("Cert value=" + IETFUtils.valueToString(vals[i].getValue()));
				}
				certName = IETFUtils.valueToString(cn.getFirst().getValue());
				// GeneralName type 1 is an rfc822Name (e-mail); each one is appended in angle
				// brackets, so a CN with two e-mail names becomes "CN <first> <second>". Other
				// types are ignored.
				Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
				if (altNames != null) {
					for (List item : altNames) {
						Integer type = (Integer) item.get(0);
						switch (type) {
						case 1:
							certName += " <" + item.get(1) + ">";
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Passing a null field name makes signPDF create a new signature field.
	 */
	public Pair<String, byte[]> signPDF(byte[] inputFile, TSAClient tsaClient, String sigDataPackage, String sigImg, Integer sigId)
			throws IOException {
		return signPDF(inputFile, tsaClient, null, sigDataPackage, sigImg, sigId);
	}

	/**
	 * Removes the signature from the named field by clearing its value and the first widget's
	 * appearance, then writes the document to signedFile through PDFunctions.
	 */
	public static void revokeSignPDF(File inputFile, File signedFile, String signatureFieldName) throws Exception {
		if (inputFile == null || !inputFile.exists()) {
			throw new IOException("Document for signing does not exist");
		}

		try (FileOutputStream fos = new FileOutputStream(signedFile); PDDocument doc = PDDocument.load(inputFile)) {

			// Level 1 in the DocMDP transform parameters forbids any change, so clearing a
			// signature is refused just as signing is.
			int accessPermissions = SigUtils.getMDPPermission(doc);
			if (accessPermissions == 1) {
				throw new IllegalStateException(
						"No changes to the document are permitted due to DocMDP transform parameters dictionary");
			}

			PDSignatureField signatureField = findExistingSignatureField(doc, signatureFieldName);

			if (signatureField == null) {
				throw new Exception("PDSignatureField not exist");
			} else {
				PDSignature noSignature = null;
				signatureField.setValue(noSignature);
				// Only the first widget's appearance is cleared; a field with several widgets
				// keeps the others.
				signatureField.getWidgets().get(0).setAppearance(null);

				PDFunctions.saveField(signatureField, true);
				PDFunctions.saveDocumentStream(doc, fos, true);
			}
		}
	}

	/**
	 * Matches by the underlying COS dictionary, not by name, so it finds the field PDFBox attached
	 * this exact signature to. All fields are scanned and the last match wins; null is returned
	 * when none matches.
	 */
	private PDSignatureField findSignatureField(Iterator<PDField> fieldIterator, PDSignature sigObject) {
		PDSignatureField signatureField = null;

		while (fieldIterator.hasNext()) {
			final PDField pdField = fieldIterator.next();
			if (pdField instanceof PDSignatureField) {
				final PDSignature signature = ((PDSignatureField) pdField).getSignature();
				if (signature != null && signature.getCOSObject().equals(sigObject.getCOSObject())) {
					signatureField = (PDSignatureField) pdField;
				}
			}
		}
		return signatureField;
	}


	/**
	 * Signs the given PDF document.
	 *
	 * @param inputFile
	 *            The PDF document that will be signed.
	 * @param tsaClient
	 *            TSA client
	 * @param signatureFieldName
	 *            Name of the signature field to use, or {@code null} to create
	 *            a new one
	 * @throws IOException
	 *             if the input document is missing or could not be read
	 */
	public Pair<String, byte[]> signPDF(byte[] inputFile, TSAClient tsaClient, String signatureFieldName, String sigDataPackage, String sigImg, Integer sigId)
			throws IOException {
		// Returns the field name actually used, paired with the bytes of the whole document
		// including the new incremental revision.
		if (inputFile == null) {
			throw new IOException("Document for signing does not exist");
		}

		// The TSA client is stored before signing so the base class can timestamp the CMS
		// signature when sign is called during the save.
		setTsaClient(tsaClient);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (PDDocument doc = PDDocument.load(inputFile)) {
			int accessPermissions = SigUtils.getMDPPermission(doc);
			if (accessPermissions == 1) {
				throw new IllegalStateException(
						"No changes to the document are permitted due to DocMDP transform parameters dictionary");
			}

			PDFunctions.prepareAcroform(doc);
			PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
			// When no field has this name, a new one is built from the current visible properties;
			// a blank name is then replaced by the generated field's name so the dictionary lookup
			// below finds it.
			PDSignatureField field = findExistingSignatureField(doc, signatureFieldName);
			if (field == null) {
				field = PDFunctions.createSignatureField(doc, visibleSignatureProperties);
				PDFunctions.addField(acroForm, signatureFieldName, field);
				PDFunctions.saveField(field, true);
				if (StringUtils.isBlank(signatureFieldName)) {
					signatureFieldName = field.getFullyQualifiedName();
				}
			} else {
				PDFunctions.saveField(field, true);
			}

			LOG.debug("sigName: " + field.getFullyQualifiedName());
			// For an existing unsigned field this attaches a fresh dictionary to it; for a field
			// not in the form it returns null, and a standalone dictionary is made instead.
			PDSignature signature = findExistingSignature(doc, signatureFieldName);
			if (signature == null) {
				LOG.debug("Sig with new sig");
				signature = new PDSignature();
			} else {
				LOG.debug("Sig with name: " + signatureFieldName);
			}
			// Bio data is written only when non-empty, while the image and id entries are always
			// written, as empty strings when absent.
			if (sigDataPackage != null && sigDataPackage.length() > 0) {
				signature.getCOSObject().setString("ObvaTorBioData", sigDataPackage);
			}
			signature.getCOSObject().setString("ObvaTorSignatureImage", sigImg != null ? sigImg : "");
			signature.getCOSObject().setString("ObvaTorSignatureId", sigId != null ? sigId.toString() : "");
			// Adobe.PPKLite with ETSI.CAdES.detached produces a PAdES-style detached CMS over the
			// byte ranges.
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

			if (visibleSignatureProperties != null) {
				LOG.debug("visibleSignatureProperties - building new");
				// Builds the appearance template from the designer attached by
				// setVisibleSignatureProperties; that designer must already exist at this point.
				visibleSignatureProperties.buildSignature();

				String name = certName != null && !certName.trim().isEmpty() ? certName
						: visibleSignatureProperties.getSignerName();
				LOG.debug("Signer name=" + name);
				signature.setName(name);
				signature.setLocation(visibleSignatureProperties.getSignerLocation());
				signature.setReason(visibleSignatureProperties.getSignatureReason());
			} else {
				LOG.debug("visibleSignatureProperties - using existing");
			}

			// the signing date, needed for valid signature
			signature.setSignDate(Calendar.getInstance());

			// With external signing, PDFBox gets no SignatureInterface and leaves a placeholder
			// that is filled after saveIncrementalForExternalSigning.
			SignatureInterface signatureInterface = isExternalSigning() ? null : this;
			if (visibleSignatureProperties != null && visibleSignatureProperties.isVisualSignEnabled()) {
				LOG.debug("signatureOptions - creating new");
				signatureOptions = new SignatureOptions();
				signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
				// Properties store pages 1-based, SignatureOptions expects 0-based: page 3 becomes
				// index 2.
				signatureOptions.setPage(visibleSignatureProperties.getPage() - 1);
				// Reserves 100000 bytes for the CMS contents so that a certificate chain and
				// timestamp token fit in the placeholder.
				signatureOptions.setPreferredSignatureSize(100000);
				doc.addSignature(signature, signatureInterface, signatureOptions);
			} else {
				LOG.debug("signatureOptions - using existing");
				doc.addSignature(signature, signatureInterface);
			}

			// The form is read again because addSignature may have created or attached the field
			// that now holds this signature.
			acroForm = doc.getDocumentCatalog().getAcroForm();
			PDSignatureField signatureField = findSignatureField(acroForm.getFieldIterator(), signature);
			 LOG.debug("signatureFieldName: " + signatureFieldName);
			// With no requested name the generated one is reported; otherwise the field is renamed
			// when its fully qualified name differs from the requested name.
			if (Utils.empty(signatureFieldName)) {
				signatureFieldName = signatureField.getFullyQualifiedName();
			} else {
				if (!signatureField.getFullyQualifiedName().equals(signatureFieldName)) {
					signatureField.setPartialName(signatureFieldName);
				}
			}

			// Both branches write only the incremental update after the original bytes; the
			// external branch computes the CMS over the exposed content and fills the placeholder
			// itself.
			if (isExternalSigning()) {
				ExternalSigningSupport externalSigning = doc.saveIncrementalForExternalSigning(baos);
				// invoke external signature service
				byte[] cmsSignature = sign(externalSigning.getContent());
				// set signature bytes received from the service
				externalSigning.setSignature(cmsSignature);
			} else {
				doc.saveIncremental(new BufferedOutputStream(baos, Utils.bufferSize));
			}
		}
		// Closed only after the try block, once the document has been saved and closed, because
		// the visual template stream must stay readable until then.
		IOUtils.closeQuietly(signatureOptions);
		return new ImmutablePair<String, byte[]>(signatureFieldName, baos.toByteArray());
	}

	/**
	 * Find or establish signature dictionary.
	 *
	 * @param doc
	 *            The PDF document.
	 *
	 * @param sigFieldName
	 *            Name of the signature field
	 * @return The signature dictionary
	 * @throws IOException
	 */
	private static PDSignature findExistingSignature(PDDocument doc, String sigFieldName) throws IOException {

		// Throws when the named field already carries a signature; a named field of another type
		// fails the cast.
		PDSignature signature = null;
		PDSignatureField signatureField;
		PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
		if (acroForm != null) {
			signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
			if (signatureField != null) {
				// retrieve signature dictionary
				signature = signatureField.getSignature();
				if (signature == null) {
					signature = new PDSignature();
					// append signature dictionary to signature field
					signatureField.setValue(signature);
				} else {
					throw new IllegalStateException("The signature field " + sigFieldName + " is already signed.");
				}
			}
		}

		return signature;
	}

	/**
	 * Same lookup as findExistingSignature but with no side effects; returns null when there is no
	 * form or no such field.
	 */
	private static PDSignatureField findExistingSignatureField(PDDocument doc, String sigFieldName) throws IOException {

		PDSignatureField signatureField = null;
		PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm();
		if (acroForm != null) {
			signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
		}

		return signatureField;
	}

	/**
	 * Returns the rendered appearance as Base64 PNG, or null when encoding fails.
	 */
	public static String signatureImage(SignData sig, SignatureDesign sd, BufferedImage sigImg, File fontsFolder, boolean initials, boolean demo) {
		BufferedImage img = signatureImageOrig(sig, sd, sigImg, fontsFolder,  initials, demo);
		String out = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "PNG", os);
			out = Utils.encodeBase64(os.toByteArray());
		} catch (Exception ioe) {
			out = null;
		}
		return out;
	}

	/**
	 * Renders on a canvas whose width is fixed by the box percentage, not the page, so text sizes
	 * are comparable across pages. Optional text items sit in a top band (positions 1–3) or a
	 * bottom band (4 and up), and the name or image fills the area between them.
	 */
	public static BufferedImage signatureImageOrig(SignData sig, SignatureDesign sd, BufferedImage sigImg, File fontsFolder, boolean initials, boolean demo) {
		String signer = sig.getSigner();
		LOG.debug("Signer=" + signer);
		// revive height and width from percentages to pixels
		float pxsigWidth = sig.getWidth() * (sig.getPageWidth() / 100f);
		float pxsigHeight = sig.getHeight() * (sig.getPageHeight() / 100f);

		// quality of rendering signature - improtant factor
		float sigWidth = (sig.getWidth() / 100f) * 2000;
		// compute ratio
		float sigHeight = (pxsigHeight / pxsigWidth) * sigWidth;
		//minimum zoom scale
		float minScale = sig.getMinScale();
		float maxScale = sig.getMaxScale();
		float scale = minScale;
		// zoom scale to show image bigger than original
		if (sigImg != null) {
			// The image's pixel aspect is compared with the box's percentage ratio; a relatively
			// wider image is scaled by width, otherwise by height. For example, a 600 px wide
			// image in a 119 pt box gives 5.04.
			if (((float) sigImg.getWidth() / sigImg.getHeight()) > (sig.getWidth() / sig.getHeight())) {
				scale = sigImg.getWidth() / pxsigWidth;
			} else {
				scale = sigImg.getHeight() / pxsigHeight;
			}
		}
		// fix to bounds
		scale = Math.max(Math.min(scale, maxScale), minScale);
		int gap = SIGNATURE_GAP;
		int margin = 5;
		//compute better gap
		int calcGap = (int) Math.round(sigHeight * 0.15);
		if (calcGap > gap) {
			gap = calcGap;
		}
		//apply zoom scale to gap and margin
		
		gap = (int)(gap * scale);
		margin = (int)(margin * scale);
		
		int topGap = 0;
		int bottomGap = 0;
		// Each enabled item reserves the band it sits in, so each of topGap and bottomGap ends up
		// either 0 or the full gap. Unlike showIp below, the IP band is reserved even when the IP
		// address is null.
		if (sd.getSdIp() != null && sd.getSdIp() > 0) {
			if (sd.getSdIp() <= 3) {
				topGap = gap;
			} else {
				bottomGap = gap;
			}
		}
		if (sd.getSdName() != null && sd.getSdName() > 0) {
			if (sd.getSdName() <= 3) {
				topGap = gap;
			} else {
				bottomGap = gap;
			}
		}
		if (sd.getSdTime() != null && sd.getSdTime() > 0 && sd.getSdTimeFormat() != null) {
			if (sd.getSdTime() <= 3) {
				topGap = gap;
			} else {
				bottomGap = gap;
			}
		}
		if (sd.getSdText() != null && sd.getSdText() > 0 && sd.getSdTextFormat() != null) {
			if (sd.getSdText() <= 3) {
				topGap = gap;
			} else {
				bottomGap = gap;
			}
		}
		if (sd.getSdText2() != null && sd.getSdText2() > 0 && sd.getSdText2Format() != null) {
			if (sd.getSdText2() <= 3) {
				topGap = gap;
			} else {
				bottomGap = gap;
			}
		}

		// Hidden files are skipped; listFiles returns null when the folder is not a directory,
		// which the length check covers.
		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return !file.isHidden();
			}
		};
		File[] listOfFiles = fontsFolder.listFiles(filter);

		Font sigFont = null;
		Font textFont = null;
		if (listOfFiles != null && listOfFiles.length > 0 && (sd.getSdSignFont() != null || sd.getSdTextFont() != null)) {
			for (File file : listOfFiles) {
				// The file name minus ".ttf" must equal the font name, so "open_sans.ttf" matches
				// the "open_sans" set in initials mode; the scan stops once both fonts are loaded.
				if (sd.getSdSignFont() != null && file.getName().replace(".ttf", "").equals(sd.getSdSignFont())) {
					try (InputStream is = Files.newInputStream(file.toPath(), StandardOpenOption.READ)) {
						sigFont = Font.createFont(Font.TRUETYPE_FONT, is);
					} catch (Exception e) {
						LOG.error("Error load sig font", e);
					}
				}
				if (sd.getSdTextFont() != null && file.getName().replace(".ttf", "").equals(sd.getSdTextFont())) {
					try (InputStream is = Files.newInputStream(file.toPath(), StandardOpenOption.READ)) {
						textFont = Font.createFont(Font.TRUETYPE_FONT, is);
					} catch (Exception e) {
						LOG.error("Error load sign font", e);
					}
				}
				if (sigFont != null && textFont != null) {
					break;
				}
			}
		}
		// If a font is missing or fails to load, a sans-serif fallback is used, italic for the
		// signature and plain for text.
		if (sigFont == null) {
			LOG.debug("Select fallback sig font");
			sigFont = new Font(Font.SANS_SERIF, Font.ITALIC, 23);
		}
		if (textFont == null) {
			LOG.debug("Select fallback text font");
			textFont = new Font(Font.SANS_SERIF, Font.PLAIN, 18);
		}
		LOG.debug("sig font {} and text font {}", sigFont != null, textFont != null);
		// ARGB keeps the canvas transparent unless a background colour is painted.
		BufferedImage combined = new BufferedImage((int) (sigWidth * scale), (int) (sigHeight * scale),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D cg2d = combined.createGraphics();
		cg2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		cg2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		cg2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		cg2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
		cg2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		cg2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		cg2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		cg2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

		// Catch exceptions if color decoding was not successful
		try {
			LOG.debug("signature bg color=" + sig.getBgColor());
			// Color.decode accepts forms such as "#RRGGBB" or "0x..."; a value it rejects leaves
			// the background transparent.
			if (sig.getBgColor() != null && !sig.getBgColor().trim().isEmpty()) {
				LOG.debug("BG color is not empty, setting to " + sig.getBgColor());
				cg2d.setColor(Color.decode(sig.getBgColor()));
				cg2d.fillRect(0, 0, combined.getWidth(), combined.getHeight());
			}
		} catch (Exception e) {
			LOG.debug("Cannot convert string " + sig.getBgColor() + " to color. Using transparent background instead.");
		}
		
		LOG.debug("type=" + sd.getSdType() + " img=" + (sigImg == null) + " imgpath=" + (sd.getSdImgPath() == null));
		// && binds tighter than ||, so text is drawn either for a digital type with no image
		// source, or always in initials mode, even when an image was supplied.
		if (sd.getSdType().equals(SignType.DIGITAL.toString()) && sigImg == null && sd.getSdImgPath() == null
				|| initials) {
			// The name area lies between the bands, reduced by two margins in each direction.
			Rectangle textRect = new Rectangle(0, topGap, combined.getWidth() - margin * 2,
					combined.getHeight() - topGap - bottomGap - margin * 2);
			sigFont = sigFont.deriveFont(sigFont.getStyle(), 23 * scale);
			FontMetrics fmf = cg2d.getFontMetrics(sigFont);
			// Starting at 23*scale, the font grows by one point while both the text width and the
			// line height, each padded by 20*scale, stay inside the area. It stops at the first
			// size where either no longer fits, so the padding absorbs the last step.
			while (fmf.stringWidth(signer) + 20 * scale < textRect.getWidth()
					&& fmf.getHeight() + 20 * scale < textRect.getHeight()) {
				sigFont = sigFont.deriveFont(sigFont.getStyle(), sigFont.getSize() + 1);
				fmf = cg2d.getFontMetrics(sigFont);
			}

			if (sd.getSdSignColor() != null) {
				// The hash is stripped and re-added, so "ff0000" and "#ff0000" decode alike;
				// without a colour, blue is used.
				String hex = sd.getSdSignColor().replace("#", "");
				cg2d.setColor(Color.decode("#" + hex));
			} else {
				cg2d.setColor(Color.BLUE);
			}
			LOG.debug("Rendering signer");
			drawCenteredString(cg2d, signer, textRect, sigFont, 1, initials);
		} else if (sigImg != null || sd.getSdImgPath() != null) {
			// transform signature image
			BufferedImage img = null;
			// The file path is read only when no in-memory image was given; a read failure is
			// logged and nothing is drawn.
			if (sd.getSdImgPath() != null && sigImg == null) {
				File file = new File(sd.getSdImgPath());
				try {
					img = ImageIO.read(file);
					LOG.debug("Load image");
				} catch (IOException e) {
					LOG.error("Error load image", e);
				}
			} else {
				img = sigImg;
			}
			if (img != null) {
				int hh = combined.getHeight() - topGap - bottomGap - margin * 2;
				int ww = combined.getWidth() - margin * 2;
				int newHeight = img.getHeight();
				int newWidth = img.getWidth();
				// The image is never upscaled: height is capped first, then width, keeping the
				// aspect ratio with integer arithmetic. For example, 800x200 with hh 100 and ww
				// 380 becomes 400x100, then 380x95.
				if (img.getHeight() > hh) {
					newHeight = hh;
					newWidth = newHeight * img.getWidth() / img.getHeight();
				}
				if (newWidth > ww) {
					newWidth = ww;
					newHeight = newWidth * img.getHeight() / img.getWidth();
				}
				LOG.debug("Rendering image.");
				// The image is centred horizontally and vertically within the space between the
				// two bands.
				cg2d.drawImage(img, (combined.getWidth() - newWidth) / 2,
						topGap + (combined.getHeight() - newHeight - topGap - bottomGap) / 2, newWidth, newHeight,
						null);

			} else {
				LOG.debug("Signature image is null.");
			}
		}

		// Demo mode rewrites the caller's design object, which persists afterwards, and puts a
		// fixed red label at top centre and bottom centre. The band gaps were already computed
		// from the design as it was before this change.
		if (demo) {
			sd.setSdTextColor("#ff0000");
			sd.setSdTime(0);
			sd.setSdIp(0);
			sd.setSdName(0);
			sd.setSdText(2);
			sd.setSdTextFormat("ACME DEMO");
			sd.setSdText2(5);
			sd.setSdText2Format("ACME DEMO");
		}

		if (sd.getSdTextColor() != null) {
			String hex = sd.getSdTextColor().replace("#", "");
			cg2d.setColor(Color.decode("#" + hex));
		} else {
			cg2d.setColor(Color.BLUE);
		}

		// fontSize drives the fitting loop below; the 18*scale derivation is replaced on its first
		// pass.
		float fontSize = 19 * scale;
		textFont = textFont.deriveFont(textFont.getStyle(), 18 * scale);
		// Both bands are gap units high and span the width minus one margin.
		Rectangle bottom = new Rectangle(margin, combined.getHeight() - gap, combined.getWidth() - margin, gap);
		Rectangle top = new Rectangle(margin, 0, combined.getWidth() - margin, gap);
		boolean showIp = sd.getSdIp() != null && sd.getSdIp() > 0 && sig.getIpAddress() != null;
		boolean showName = sd.getSdName() != null && sd.getSdName() > 0;
		boolean showText = sd.getSdText() != null && sd.getSdText() > 0 && sd.getSdTextFormat() != null;
		boolean showText2 = sd.getSdText2() != null && sd.getSdText2() > 0 && sd.getSdText2Format() != null;
		boolean showTime = sd.getSdTime() != null && sd.getSdTime() > 0 && sd.getSdTimeFormat() != null;
		// The band font may not grow past a line height of 55*scale.
		int maxHeight = (int)(55*scale);
		// -1 means undecided; the first pass picks 1 (shrink) when a row is too wide, or 2 (grow)
		// when a line fits under the gap, and keeps that choice.
		int direction = -1;
		int topWidth;
		int bottomWidth;
		int ttHeight;
		FontMetrics metrics;
		do {
			textFont = textFont.deriveFont(fontSize);
			metrics = cg2d.getFontMetrics(textFont);
			int ww = 0;
			topWidth = (int) (20 * scale);
			bottomWidth = (int) (20 * scale);
			ttHeight = metrics.getHeight() + margin * 2;
			if (showIp && sd.getSdIp() > 0) {
				ww = metrics.stringWidth(sig.getIpAddress());
				if (sd.getSdIp() <= 3) {
					topWidth += ww;
				} else {
					bottomWidth += ww;
				}
			}

			if (showName && sd.getSdName() > 0) {
				ww = metrics.stringWidth(signer);
				if (sd.getSdName() <= 3) {
					topWidth += ww;
				} else {
					bottomWidth += ww;
				}
			}

			if (showTime && sd.getSdTime() > 0) {
				// The time width is measured with the current date formatted by the design's
				// pattern, the same way it is drawn below.
				DateFormat f = new SimpleDateFormat(sd.getSdTimeFormat());
				ww = metrics.stringWidth(f.format(new Date()));
				if (sd.getSdTime() <= 3) {
					topWidth += ww;
				} else {
					bottomWidth += ww;
				}
			}

			if (showText && sd.getSdText() > 0) {
				ww = metrics.stringWidth(sd.getSdTextFormat());
				if (sd.getSdText() <= 3) {
					topWidth += ww;
				} else {
					bottomWidth += ww;
				}
			}

			if (showText2 && sd.getSdText2() > 0) {
				ww = metrics.stringWidth(sd.getSdText2Format());
				if (sd.getSdText2() <= 3) {
					topWidth += ww;
				} else {
					bottomWidth += ww;
				}
			}

			// The first decision compares rows with sigWidth, while the loop condition compares
			// them with sigWidth*scale.
			if (direction == -1 && (topWidth > sigWidth || bottomWidth > sigWidth)) {
				direction = 1;
			} else if (direction == -1 && ttHeight < gap) {
				direction = 2;
			}
			if (direction == 1) {
				fontSize -= 1;
			} else if (direction == 2) {
				fontSize += 1;
			}
		} while (textFont.getSize() > 10 * scale && ((direction == 1) &&
				(topWidth > sigWidth * scale || bottomWidth > sigWidth * scale) || (direction == 2)
				&& (topWidth <= (sigWidth - 20 * scale) && (bottomWidth <= (sigWidth - 20 * scale))) && ttHeight < gap
				&& ttHeight < maxHeight));

		// Items in the same band and horizontal position are drawn into the same rectangle and
		// overlap.
		if (showIp) {
			Rectangle w = (sd.getSdIp() <= 3) ? top : bottom;
			drawCenteredString(cg2d, sig.getIpAddress(), w, textFont, getHPos(sd.getSdIp()), false);
		}

		if (showName) {
			Rectangle w = (sd.getSdName() <= 3) ? top : bottom;
			drawCenteredString(cg2d, signer, w, textFont, getHPos(sd.getSdName()), false);
		}

		if (showTime) {
			Rectangle w = (sd.getSdTime() <= 3) ? top : bottom;
			DateFormat f = new SimpleDateFormat(sd.getSdTimeFormat());

			drawCenteredString(cg2d, f.format(new Date()), w, textFont, getHPos(sd.getSdTime()), false);
		}

		if (showText) {
			Rectangle w = (sd.getSdText() <= 3) ? top : bottom;
			drawCenteredString(cg2d, sd.getSdTextFormat(), w, textFont, getHPos(sd.getSdText()), false);
		}

		if (showText2) {
			Rectangle w = (sd.getSdText2() <= 3) ? top : bottom;
			drawCenteredString(cg2d, sd.getSdText2Format(), w, textFont, getHPos(sd.getSdText2()), false);
		}

		// The border is inset by half the stroke width so the centred stroke is not clipped: at
		// scale 2 it is 4 wide, drawn at (2,2) with width and height reduced by 4.
		if (sd.getSdBorder() != null && sd.getSdBorder()) {
			int strokeWidth = (int)(2*scale);
			cg2d.setStroke(new BasicStroke(strokeWidth));
			cg2d.drawRect(
					(int) Math.ceil(strokeWidth / 2.0f), 
					(int) Math.ceil(strokeWidth / 2.0f),
					combined.getWidth()-strokeWidth, 
					combined.getHeight()-strokeWidth
			);
		}

		cg2d.dispose();

		return combined;
	}

	/**
	 * Expects "#RRGGBB": characters 1–2, 3–4 and 5–6 are parsed as hex red, green and blue, and
	 * the first character is ignored.
	 */
	public static Color hex2Rgb(String colorStr) {
		return new Color(Integer.valueOf(colorStr.substring(1, 3), 16), Integer.valueOf(colorStr.substring(3, 5), 16),
				Integer.valueOf(colorStr.substring(5, 7), 16));
	}

	/**
	 * Maps 1 and 4 to left (0), 2 and 5 to centre (1), and everything else to 3, which
	 * drawCenteredString treats as right-aligned; position 3 is therefore top-right and 6
	 * bottom-right.
	 */
	public static int getHPos(int pos) {
		switch (pos) {
		case 1:
		case 4:
			return 0;
		case 2:
		case 5:
			return 1;
		default:
			return 3;
		}
	}

	public static void drawCenteredString(Graphics2D g, String text, Rectangle rect, Font font, int hPosition,
			boolean initials) {

		// Vertically centres the line: y is the baseline, so a rect at y 0 and height 30 with line
		// height 22 and ascent 17 gives 4 + 17 = 21.
		FontMetrics metrics = g.getFontMetrics(font);
		// Determine the Y coordinate for the text
		int y = rect.y + ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent();
		// Determine the X coordinate for the text
		int x = 0;
		if (hPosition == 0) {
			x = rect.x;
		} else if (hPosition == 1) {
			x = rect.x + (rect.width - metrics.stringWidth(text)) / 2;
		} else {
			// Right alignment takes the rect's width minus the text width minus rect.x: a 390-wide
			// rect at x 10 with 100-wide text gives x 280.
			x = rect.width - metrics.stringWidth(text);
			x = x - rect.x;
		}

		// initials are drawn at half the font size
		if (initials) {
			// Position is computed with the full-size metrics, so halved initials start at the
			// point computed for full-size text rather than being re-centred; size/2 uses integer
			// division.
			int size = font.getSize();
			g.setFont(font.deriveFont(font.getStyle(), size / 2));
		} else {
			g.setFont(font);
		}
		g.drawString(text, x, y);
	}

	/**
	 * Replaces everything after the last underscore with the next version number: "contract_3.pdf"
	 * with version 3 gives "contract_4.pdf". The name must contain an underscore.
	 */
	public static File getNewDocumentName(File documentFile, int version) {
		String name = documentFile.getName();
		String baseName = name.substring(0, name.lastIndexOf("_"));
		return new File(documentFile.getParent(), baseName + "_" + (version + 1) + ".pdf");
	}

	/**
	 * One signer instance is shared by all documents. Within a document the signatures are applied
	 * in order, each signPDF taking the previous result so that they stack as incremental
	 * revisions, and each produces one SignOutput.
	 */
	public static ArrayList<SignOutput> createSignatureWithDesigner(ArrayList<DocumentDetail> docDetail,
			byte[] keystoreByte, char[] pin, File fontsFolder, boolean initials, TSAData tsaData, String alias,
			boolean demo) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException,
			UnrecoverableKeyException, SignatureComplexityException, Exception {

		// load keystore
		KeyStore keystore = null;
		// Without keystore bytes or a pin, a null keystore is passed to the constructor.
		if (keystoreByte != null && pin != null) {
			keystore = KeyStore.getInstance("PKCS12");
			keystore.load(new ByteArrayInputStream(keystoreByte), pin);
		}

		CreateVisibleSignature signing = new CreateVisibleSignature(keystore, pin, alias);

		ArrayList<SignOutput> out = new ArrayList<SignOutput>();

		for (DocumentDetail dd : docDetail) {
			byte[] docToSign = dd.getDocToSign();
			int version = dd.getVersion();

			for (SignatureDetail sd : dd.getSignatureDetails()) {
				int pageNo = sd.getSf().getPage();
				// Page geometry is read from the document's original bytes, not from the chained
				// signed bytes.
				PDDocument d = PDDocument.load(dd.getDocToSign());
				PDPage page = d.getPage(pageNo - 1);
				PDRectangle r = page.getMediaBox();

				int rotation = page.getRotation();
				float pageWidth = r.getWidth();
				float pageHeight = r.getHeight();
				// Rotations of 90 and 270 give an odd quotient and swap the sides: a 595x842 page
				// at 90 degrees is treated as 842x595.
				if (rotation / 90 % 2 != 0) {
					pageWidth = r.getHeight();
					pageHeight = r.getWidth();
				}

				// Percentages become PDF units: 20% of 595 is 119. locx and locy are converted the
				// same way.
				float resultWidth = sd.getSf().getWidth() * pageWidth / 100;
				float resultHeight = sd.getSf().getHeight() * pageHeight / 100;
				float locx = sd.getSf().getLocX() * pageWidth / 100;
				float locy = sd.getSf().getLocY() * pageHeight / 100;

				BufferedImage bioImg = null;
				// A supplied image is cropped; otherwise the field's Base64 image is decoded, with
				// spaces turned back into '+', since form encoding turns '+' into a space.
				if (sd.getSigImg() != null) {
					bioImg = Utils.cropImage(sd.getSigImg());
				}
				if(sd.getSigImg() == null &&
						StringUtils.isNotBlank(sd.getSf().getSigImage())){					
					 bioImg = ImageIO.read(new ByteArrayInputStream(Utils.decodeBase64(sd.getSf().getSigImage().replace(' ', '+'))));
				}

				// prepare signer name
				String signer = "";
				// In-person signing uses the entered signer name, or an empty string when it is
				// null; otherwise the full name is used.
				if (sd.getSf().getInPerson()) {
					signer = sd.getSf().getSignerName() != null ? sd.getSf().getSignerName() : "";
				} else {
					signer = sd.getSf().getFullName();
				}

				// Missing initials are built from the first letters of both names, so names
				// starting with A and B give "A.B.". The design is stripped to a bare black text
				// signature in the open_sans font.
				if (initials) {
					String ini = sd.getSf().getInitials();
					if (ini == null || ini.trim().isEmpty()) {
						ini = sd.getSf().getFirstName().substring(0, 1) + "."
								+ sd.getSf().getSecondName().substring(0, 1) + ".";
					}
					signer = ini;
					sd.getSd().setSdBorder(false);
					sd.getSd().setSdIp(0);
					sd.getSd().setSdName(0);
					sd.getSd().setSdSignColor("#000000");
					sd.getSd().setSdSignFont("open_sans");
					sd.getSd().setSdText(0);
					sd.getSd().setSdTime(0);
				}

				// signatureImageOrig reads the signer and page size from this object, so they must
				// be set before rendering.
				sd.getSf().setSigner(signer);
				sd.getSf().setPageWidth(pageWidth);
				sd.getSf().setPageHeight(pageHeight);

				BufferedImage img = CreateVisibleSignature.signatureImageOrig(sd.getSf(), sd.getSd(), bioImg,
						fontsFolder,  initials, demo);
				LOG.debug("img w:" + img.getWidth() + " h:" + img.getHeight() + " s w:" + resultWidth + " h:"
						+ resultHeight);

				String imgout;
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					ImageIO.write(img, "PNG", os);
					imgout = Utils.encodeBase64(os.toByteArray());
				} catch (Exception ioe) {
					imgout = null;
					LOG.error("Cannot write image to output stream.", ioe);
				}

				// Must precede setVisibleSignatureProperties, which captures the current designer;
				// zoom 0 keeps the given size.
				signing.setVisibleSignDesigner(d, locx, locy, resultWidth, resultHeight, 0, img, pageNo);

				if (sd.getDataPackage() != null) {
					LOG.debug("Sign with dataPackage");
				} else {
					LOG.debug("Sign without dataPackage");
				}

				TSAClient tsaClient = null;
				// A timestamp client is built only when TSA use is enabled and a URL is present;
				// it uses a SHA-256 digest.
				if (tsaData != null && tsaData.isUseTSA()) {
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					if (tsaData.getTsaUrl() != null && !tsaData.getTsaUrl().isEmpty()) {
						tsaClient = new TSAClient(new URL(tsaData.getTsaUrl()), tsaData.getTsaUsername(),
								tsaData.getTsaPassword(), digest);
					}
				}
				LOG.debug("tsaClient=" + tsaClient);

				// Preferred size 0 and visual signing on; the page is passed 1-based.
				signing.setVisibleSignatureProperties(sd.getSf().getSigner(), sd.getSf().getLocation(),
						sd.getSf().getReason(), 0, pageNo, true);
				// Internal signing makes signPDF pass this instance to PDFBox, which calls its
				// sign method during the save.
				signing.setExternalSigning(false);

				// sign PDF
				Pair<String, byte[]> signed = signing.signPDF(docToSign, tsaClient, sd.getSf().getSigName(),
						sd.getDataPackage(), imgout, sd.getSigid());
				byte[] signedDocument = signed.getRight();
				// The next signature in this document is applied to these pre-LTV bytes, while the
				// output below receives the LTV result.
				docToSign = signedDocument;
				version++;

				// add LTV information
				boolean validateLTV = sd.getSf().getValidateLTV();
				// A validation failure is logged and the signed document without LTV data is kept.
				if (validateLTV) {
					LOG.debug("Sign with LTV");
					try {
						LOG.debug("Validating");
						AddValidationInformation validate = new AddValidationInformation();
						byte[] validated = validate.validateSignature(signedDocument);
						LOG.debug("Done");
						signedDocument = validated;
					} catch (Exception e) {
						LOG.error("Cannot validate the signature.", e);
					}
				}

				d.close();

				// Records the appearance image, the field name actually used, the incremented
				// version and the final bytes for this signature.
				out.add(new SignOutput(imgout, signed.getLeft(), version, signedDocument, dd.getDocid(), sd.getSigid()));
			}
		}

		return out;
	}

	/**
	 * Signs one document once, following the same steps as the batch form but first rejecting an
	 * empty signature image.
	 */
	public static SignOutput createSignatureWithDesigner(byte[] keystoreByte, char[] pin, byte[] documentByte,
			int version, BufferedImage sigImg, String sigDataPackage, SignatureDesign sd, File fontsFolder,
			SignData sigData, boolean initials, TSAData tsaData, String alias, boolean demo, Integer sigId)
			throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException,
			UnrecoverableKeyException, SignatureComplexityException, Exception {

		if (sigImg != null) {
			Integer treshold = sigData.getTreshold();
			if (treshold == null) {
				treshold = 10;
			}
			LOG.debug("Signature image treshold=" + treshold);
			// Utils.checkImage returning true means the image is judged empty at this threshold,
			// which defaults to 10 when unset.
			if (Utils.checkImage(sigImg, treshold)) {
				LOG.error("Signature image is empty.");
				throw new SignatureComplexityException("Signature image is empty, treshold=" + treshold);
			}
		}

		// load keystore
		KeyStore keystore = null;
		if (keystoreByte != null && pin != null) {
			keystore = KeyStore.getInstance("PKCS12");
			keystore.load(new ByteArrayInputStream(keystoreByte), pin);
		}

		CreateVisibleSignature signing = new CreateVisibleSignature(keystore, pin, alias);

		int pageNo = sigData.getPage();
		PDDocument d = PDDocument.load(documentByte);
		PDPage page = d.getPage(pageNo - 1);
		PDRectangle r = page.getMediaBox();

		int rotation = page.getRotation();
		float pageWidth = r.getWidth();
		float pageHeight = r.getHeight();
		// Same rotation swap as in the batch form: a quarter-turned page swaps width and height.
		if (rotation / 90 % 2 != 0) {
			pageWidth = r.getHeight();
			pageHeight = r.getWidth();
		}

		float resultWidth = sigData.getWidth() * pageWidth / 100;
		float resultHeight = sigData.getHeight() * pageHeight / 100;
		float locx = sigData.getLocX() * pageWidth / 100;
		float locy = sigData.getLocY() * pageHeight / 100;

		BufferedImage bioImg = null;
		if (sigImg != null) {
			bioImg = Utils.cropImage(sigImg);
		}
		// Without an in-memory image, the Base64 image is decoded, restoring '+' characters that
		// arrived as spaces.
		if(sigImg == null &&
				StringUtils.isNotBlank(sigData.getSigImage())){					
			 bioImg = ImageIO.read(new ByteArrayInputStream(Utils.decodeBase64(sigData.getSigImage().replace(' ', '+'))));
		}

		// prepare signer name
		String signer = "";
		if (sigData.getInPerson()) {
			signer = sigData.getSignerName() != null ? sigData.getSignerName() : "";
		} else {
			signer = sigData.getFullName();
		}

		// Initials mode overwrites the caller's design object with a bare black text style.
		if (initials) {
			String ini = sigData.getInitials();
			if (ini == null || ini.trim().isEmpty()) {
				ini = sigData.getFirstName().substring(0, 1) + "." + sigData.getSecondName().substring(0, 1) + ".";
			}
			signer = ini;
			sd.setSdBorder(false);
			sd.setSdIp(0);
			sd.setSdName(0);
			sd.setSdSignColor("#000000");
			sd.setSdSignFont("open_sans");
			sd.setSdText(0);
			sd.setSdTime(0);
		}

		sigData.setSigner(signer);
		sigData.setPageWidth(pageWidth);
		sigData.setPageHeight(pageHeight);

		BufferedImage img = CreateVisibleSignature.signatureImageOrig(sigData, sd, bioImg, fontsFolder,  initials, demo);
		if (img != null) {
			LOG.debug("img w:" + img.getWidth() + " h:" + img.getHeight() + " s w:" + resultWidth + " h:"
					+ resultHeight);
		} else {
			LOG.debug("Signature image is null.");
		}
		String out = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// An encoding failure leaves the image string null, which signPDF then stores as an
			// empty signature image entry.
			ImageIO.write(img, "PNG", os);
			out = Utils.encodeBase64(os.toByteArray());
		} catch (Exception ioe) {
			out = null;
			LOG.error("Cannot write image to output stream.", ioe);
		}

		// 1st instantiate designer - page and stream are needed
		signing.setVisibleSignDesigner(d, locx, locy, resultWidth, resultHeight, 0, img, pageNo);

		if (sigDataPackage != null) {
			LOG.debug("Sign with dataPackage");
		} else {
			LOG.debug("Sign without dataPackage");
		}

		TSAClient tsaClient = null;
		if (tsaData != null && tsaData.isUseTSA()) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			if (tsaData.getTsaUrl() != null && !tsaData.getTsaUrl().isEmpty()) {
				tsaClient = new TSAClient(new URL(tsaData.getTsaUrl()), tsaData.getTsaUsername(),
						tsaData.getTsaPassword(), digest);
			}
		}
		LOG.debug("tsaClient=" + tsaClient);

		// 2nd set remaining props
		signing.setVisibleSignatureProperties(sigData.getSigner(), sigData.getLocation(), sigData.getReason(), 0,
				pageNo, true);
		signing.setExternalSigning(false);

		// sign PDF
		Pair<String, byte[]> signed = signing.signPDF(documentByte, tsaClient, sigData.getSigName(), sigDataPackage,
				out, sigId);
		byte[] signedDocument = signed.getRight();
		// The incremented version is returned to the caller; the version argument itself is a
		// local copy.
		version++;

		// add LTV information
		boolean validateLTV = sigData.getValidateLTV();
		// If LTV validation throws, the error is logged and the plain signed document is returned.
		if (validateLTV) {
			LOG.debug("Sign with LTV");
			try {
				LOG.debug("Validating");
				AddValidationInformation validate = new AddValidationInformation();
				byte[] validated = validate.validateSignature(signedDocument);
				LOG.debug("Done");
				signedDocument = validated;
			} catch (Exception e) {
				LOG.error("Cannot validate the signature.", e);
			}
		}

		d.close();
		// Returns the appearance image, the field name used, the new version and the final
		// document bytes.
		return new SignOutput(out, signed.getLeft(), version, signedDocument);
	}
}
