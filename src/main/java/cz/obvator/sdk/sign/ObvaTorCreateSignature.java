/*
 * Signs a PDF with a key and certificate chain read from a keystore and writes the result as an
 * incremental update in a new file. createSignature is the usual entry point: it names the output
 * after the next version, optionally sets up a timestamp client, and builds the signature
 * appearance (a rendered date image or a blank 1x1 image). It then fills the static
 * visibleSignatureProperties, builds them and calls signDetached. Those properties and
 * signatureOptions are static, so the steps setVisibleSignDesigner, setVisibleSignatureProperties,
 * buildSignature and signDetached must run in that order, one signing at a time.
 */
package cz.obvator.sdk.sign;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;

public class ObvaTorCreateSignature extends ObvaTorCreateSignatureBase
{

	/**
	 * Shared by every instance; visible-signature settings made by one signing stay in place until
	 * the next signing overwrites them.
	 */
	private static Logger LOG = LogManager.getLogger(ObvaTorCreateSignature.class);

	private PDVisibleSignDesigner visibleSignDesigner;

	private final static PDVisibleSigProperties visibleSignatureProperties = new PDVisibleSigProperties();

	/**
	 * Replaced by each signDetached call and closed once that document is saved.
	 */
	private static SignatureOptions signatureOptions;

	public ObvaTorCreateSignature(KeyStore keystore, char[] pin)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// uses the first alias of the keystore
		String alias = "";
		// Only the first alias the keystore enumerates is used, and it must be a key entry with a
		// certificate chain, because index 0 of that chain is read as the signer certificate.
		Enumeration<String> aliases = keystore.aliases();
		if (aliases.hasMoreElements())
			alias = aliases.nextElement();

		setPrivateKey((PrivateKey) keystore.getKey(alias, pin));
		setCertificate(keystore.getCertificateChain(alias)[0]);
		setCertificateChain(keystore.getCertificateChain(alias));
	}

	/**
	 * Signs pdf and adds signature in detached mode.
	 * 
	 * @param inFile input PDF file
	 * @param outFile output PDF file
	 * @throws IOException if the input file could not be read
	 */
	public void signDetached(File inFile, File outFile, TSAClient tsaClient, String location, String reason)
			throws IOException
	{
		try (PDDocument doc = PDDocument.load(inFile)) {
			signDetached(doc, outFile, tsaClient, location, reason);
		}
	}

	/**
	 * Signs pdf and adds signature in detached mode.
	 */
	public void signDetached(PDDocument document, File output, TSAClient tsaClient, String location, String reason)
			throws IOException
	{
		// Stored on the instance before addSignature, which passes this object to the document as
		// the signing callback.
		setTsaClient(tsaClient);

		int accessPermissions = getMDPPermission(document);
		// A DocMDP level of 1 forbids any further change, so the method stops before the document
		// is modified.
		if (accessPermissions == 1)
		{
			throw new IllegalStateException(
					"No changes to the document are permitted due to DocMDP transform parameters dictionary");
		}

		// create signature dictionary
		PDSignature signature = new PDSignature();

		// The PPKLite filter with the CAdES detached subfilter means the PDF stores a detached CMS
		// signature over the byte ranges, not an embedded copy of the content.
		signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
		signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);

		signature.setLocation(location);
		signature.setReason(reason);

		// the signing date, needed for valid signature
		signature.setSignDate(Calendar.getInstance());

		// When getMDPPermission reports 0, this signature itself sets DocMDP level 2 on the
		// document.
		if (accessPermissions == 0)
		{
			setMDPPermission(document, signature, 2);
		}

		signatureOptions = new SignatureOptions();
		signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
		// The properties hold a 1-based page and the options take a 0-based index, so page 1
		// becomes 0.
		signatureOptions.setPage(visibleSignatureProperties.getPage() - 1);
		// Reserves 100000 bytes in the file for the signature contents, which must hold the CMS
		// data and any timestamp token.
		signatureOptions.setPreferredSignatureSize(100000);

		document.addSignature(signature, this, signatureOptions);
		FileOutputStream fos = new FileOutputStream(output);

		// Writes only the appended revision after the original bytes, so the earlier content and
		// any earlier signatures stay byte-for-byte unchanged.
		document.saveIncremental(fos);
		IOUtils.closeQuietly(signatureOptions);
	}

	/**
	 * Signs the document into a new file named after the next version.
	 * 
	 * @return absolute path of the signed document
	 */
	public static String createSignature(
			KeyStore keystore,
			char[] pin,
			File document,
			int version,
			String tsaUrl,
			String tsaUserName,
			String tsaPassword,
			String location,
			String reason,
			boolean visible,
			float locX,
			float locY,
			int page,
			float fontSize,
			String dateFormat,
			Color color)
					throws IOException,
					GeneralSecurityException
	{
		String name = document.getName();
		// The name must contain "_", or substring throws. The part before the last underscore is
		// kept: "my_doc_3.pdf" with version 3 gives "my_doc_4.pdf".
		String baseName = name.substring(0, name.lastIndexOf("_"));
		// The signed copy goes into the same directory as the input file.
		File signedDocumentFile = new File(document.getParent(), baseName + "_" + (version + 1) + ".pdf");

		TSAClient tsaClient = null;
		// A timestamp client is created only when a TSA URL is given; with a null URL the
		// signature carries no timestamp.
		if (tsaUrl != null)
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			tsaClient = new TSAClient(new URL(tsaUrl), tsaUserName, tsaPassword, digest);
		}
		ObvaTorCreateSignature signing = new ObvaTorCreateSignature(keystore, pin);

		// A fully transparent 1x1 image stands in when the signature is not visible, so the
		// designer still receives an image.
		BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		
		if (visible)
			img = getTimeImage(fontSize, dateFormat, color);

		// Zoom -50 scales the image size by 1 + (-50/100), so a 200x40 image takes a 100x20 area.
		signing.setVisibleSignDesigner(document, locX, locY, img.getWidth(), img.getHeight(), -50, img, page);
		signing.setVisibleSignatureProperties("Obvator server", location, reason, 0, page, visible);

		// Builds the appearance from the properties just set; it must come after
		// setVisibleSignatureProperties and before signDetached reads getVisibleSignature.
		visibleSignatureProperties.buildSignature();
		signing.signDetached(document, signedDocumentFile, tsaClient, location, reason);

		LOG.debug("Doc signed " + signedDocumentFile.getAbsolutePath());
		return signedDocumentFile.getAbsolutePath();
	}

	/**
	 * Loads the file only to read the 1-based page's media box, converts the percentages to
	 * points, builds the designer and closes the document.
	 */
	public void setVisibleSignDesigner(File document, float x, float y, float width, float height, int zoomPercent,
			BufferedImage imageStream, int page)
					throws IOException
	{
		PDDocument d = PDDocument.load(document);
		PDPage pdPage = d.getPage(page - 1);
		// x and y are given as percentages of the page size
		x = (pdPage.getMediaBox().getWidth() * x / 100);
		y = (pdPage.getMediaBox().getHeight() * y / 100);

		visibleSignDesigner = new PDVisibleSignDesigner(d, imageStream, page);
		visibleSignDesigner
				.xAxis(x)
				.yAxis(y)
				.width(width)
				.height(height)
				.zoom(zoomPercent)
				.adjustForRotation();
		d.close();
	}

	/**
	 * Coordinates are used as given, and the caller keeps ownership of the document, so it is not
	 * closed here.
	 */
	public void setVisibleSignDesigner(PDDocument d, float x, float y, float width, float height, int zoomPercent,
			BufferedImage imageStream, int page)
					throws IOException
	{
		visibleSignDesigner = new PDVisibleSignDesigner(d, imageStream, page);
		visibleSignDesigner
				.xAxis(x)
				.yAxis(y)
				.width(width)
				.height(height)
				.zoom(zoomPercent)
				.adjustForRotation();
	}

	/**
	 * Writes into the static properties and references the current designer, so
	 * setVisibleSignDesigner must run first.
	 */
	public void setVisibleSignatureProperties(String name, String location, String reason, int preferredSize,
			int page, boolean visualSignEnabled)
	{
		visibleSignatureProperties.signerName(name).signerLocation(location).signatureReason(reason)
				.preferredSize(preferredSize)
				.page(page)
				.visualSignEnabled(visualSignEnabled)
				.setPdVisibleSignature(visibleSignDesigner);
	}

	/**
	 * Leaves page and preferred size at whatever values the shared properties already hold.
	 */
	public void setVisibleSignatureProperties(String name, String location, String reason, boolean visualSignEnabled)
	{
		visibleSignatureProperties
				.signerName(name)
				.signerLocation(location)
				.signatureReason(reason)
				.visualSignEnabled(visualSignEnabled)
				.setPdVisibleSignature(visibleSignDesigner);
	}

	/**
	 * Renders the current date and time in the given format into an image.
	 */
	private static BufferedImage getTimeImage(float fontSize, String dateFormat, Color color)
	{
		// The cast truncates the size, so 10.7 becomes a 10-point font.
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, (int)fontSize);
		BufferedImage combined = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

		Graphics2D cg2d = combined.createGraphics();

		Calendar now = GregorianCalendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String date = sdf.format(now.getTime());
		LOG.debug("date to draw={}", date);

		// The text is measured on the 1x1 image's graphics so the final image can be sized to fit
		// it: the string's width by the font's line height.
		FontMetrics fm = cg2d.getFontMetrics(font);
		BufferedImage newImg = new BufferedImage(fm.stringWidth(date), fm.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		cg2d = newImg.createGraphics();
		cg2d.setColor(color);
		Rectangle textRect = new Rectangle(0, 2, newImg.getWidth(), newImg.getHeight());
		drawCenteredString(cg2d, date, textRect, font, 1);
		cg2d.dispose();

		return newImg;
	}

	public static void drawCenteredString(Graphics2D g, String text, Rectangle rect, Font font, int hPosition)
	{
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_DITHERING,
				RenderingHints.VALUE_DITHER_ENABLE);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		g.setFont(font);
		// Draws at the rectangle's left edge with the baseline at the rectangle's height, i.e. one
		// font line height below the image top.
		g.drawString(text, rect.x, rect.height);
	}
}
