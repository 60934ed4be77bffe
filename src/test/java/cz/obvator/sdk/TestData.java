/*
 * Fixtures shared by the tests: a PKCS#12 keystore built once at class load, blank PDFs, a drawn
 * signature image with base64 PNG round trips, pixel checks on rendered images, and default
 * placement and design for signing. verify reopens a signed PDF and checks each embedded CMS
 * signature against the bytes its byte range covers. This lets a test detect whether a later save
 * disturbed an earlier signature.
 */
package cz.obvator.sdk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.obvator.sdk.dto.SignData;
import cz.obvator.sdk.dto.SignatureDesign;
import cz.obvator.sdk.enums.SignType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Input the tests make: a keystore, PDFs, a drawn signature, and the check of signed bytes.
 */
public final class TestData {

	/**
	 * The PIN protects both the key entry and the keystore file, and loadKeystore opens the stored
	 * bytes with the same PIN.
	 */
	public static final char[] PIN = "secret".toCharArray();
	/**
	 * Generated once when the class initialises, so all tests share one key and one certificate.
	 */
	public static final byte[] KEYSTORE = keystore();

	/** A PKCS#12 keystore whose one RSA key has a self-signed certificate with an e-mail name. */
	private static byte[] keystore() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			X500Name name = new X500Name("CN=Jana Novakova");
			// Valid from 60 000 ms before now to 86 400 000 ms (one day) after. Issuer and subject
			// are the same name, which makes the certificate self-signed.
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
					new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name,
					keys.getPublic());
			builder.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.rfc822Name, "jana@example.com")));
			Certificate cert = new JcaX509CertificateConverter()
					.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			KeyStore keystore = KeyStore.getInstance("PKCS12");
			// load(null, null) creates an empty keystore that entries can then be added to.
			keystore.load(null, null);
			keystore.setKeyEntry("signer", keys.getPrivate(), PIN, new Certificate[] { cert });
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			keystore.store(out, PIN);
			return out.toByteArray();
		} catch (Exception e) {
			// A static initialiser cannot throw checked exceptions, so any failure is wrapped and
			// fails class loading.
			throw new IllegalStateException(e);
		}
	}

	public static KeyStore loadKeystore() throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		keystore.load(new ByteArrayInputStream(KEYSTORE), PIN);
		return keystore;
	}

	/** A letter-size PDF of blank pages with the given rotations. */
	public static byte[] pdf(int... rotations) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			for (int rotation : rotations) {
				PDPage page = new PDPage();
				// A new PDPage is letter size, 612 x 792 points; the rotation only changes how the
				// page is displayed.
				page.setRotation(rotation);
				doc.addPage(page);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			return out.toByteArray();
		}
	}

	/** A black stroke in the lower left of a transparent 300 x 100 image. */
	public static BufferedImage drawing() {
		BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(4));
		// In image coordinates y grows downward, so y 60 to 80 out of 100 is the lower part of the
		// image.
		g.drawLine(20, 80, 150, 60);
		g.dispose();
		return image;
	}

	public static String png(BufferedImage image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "PNG", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	public static BufferedImage image(String base64Png) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64Png)));
	}

	/** True when the image has an opaque pixel of about that colour. */
	public static boolean hasColour(BufferedImage image, Color colour) {
		return meanX(image, colour) >= 0;
	}

	/** The mean x of the opaque pixels of about that colour, -1 without any. */
	public static double meanX(BufferedImage image, Color colour) {
		long sum = 0, count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				Color c = new Color(image.getRGB(x, y), true);
				// A pixel counts when its alpha exceeds 200 and each channel is within 39 of the
				// target, so antialiased edges close to the colour still count.
				if (c.getAlpha() > 200 && Math.abs(c.getRed() - colour.getRed()) < 40
						&& Math.abs(c.getGreen() - colour.getGreen()) < 40 && Math.abs(c.getBlue() - colour.getBlue()) < 40) {
					sum += x;
					count++;
				}
			}
		}
		// A mean of x values can never be negative, so -1 safely marks "no match" for hasColour.
		return count == 0 ? -1 : (double) sum / count;
	}

	/** Page 1, 10 % from the left, 20 % from the top, 40 % wide and 10 % high. */
	public static SignData signData() {
		SignData sf = new SignData();
		// Percent placement: 10 % of a 612-point wide page is 61.2 points, and 40 % is 244.8
		// points.
		sf.setPage(1);
		sf.setLocX(10);
		sf.setLocY(20);
		sf.setWidth(40);
		sf.setHeight(10);
		sf.setFirstName("Jana");
		sf.setSecondName("Novakova");
		sf.setIpAddress("192.0.2.1");
		return sf;
	}

	/** Name bottom left, IP bottom right, time top left. */
	public static SignatureDesign design(SignType type) {
		SignatureDesign sd = new SignatureDesign();
		sd.setSdType(type.toString());
		sd.setSdName(4);
		sd.setSdIp(6);
		sd.setSdTime(1);
		sd.setSdTimeFormat("dd.MM.yyyy HH:mm");
		return sd;
	}

	/** Checks every signature of the document against its byte range; returns their count. */
	public static int verify(byte[] pdf) throws Exception {
		try (PDDocument doc = PDDocument.load(pdf)) {
			// getSignedContent gives the bytes the byte range covers and getContents gives the CMS
			// blob, so the check fails if any covered byte has changed.
			for (PDSignature signature : doc.getSignatureDictionaries()) {
				CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
						signature.getContents(pdf));
				SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
				// The certificate is matched by the signer's SID among the certificates stored in
				// the CMS.
				X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID())
						.iterator().next();
				// The assertion fails on the first signature that does not verify, so the count is
				// returned only when every signature passes.
				assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			}
			return doc.getSignatureDictionaries().size();
		}
	}

	public static SignerInformation signer(PDSignature signature, byte[] pdf) throws Exception {
		// Parses the contents alone, without the signed bytes, which is enough to read signer
		// attributes but not to verify.
		return new CMSSignedData(signature.getContents(pdf)).getSignerInfos().getSigners().iterator().next();
	}
}
