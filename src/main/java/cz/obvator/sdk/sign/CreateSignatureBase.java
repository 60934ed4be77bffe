/*
 * Produces the CMS blob that PDFBox embeds in a signature dictionary. PDFBox calls sign with the
 * stream of the document's signed byte ranges, and sign returns a detached SHA256withRSA signature
 * that carries the whole certificate chain. The key, signer certificate and chain must be set
 * before sign runs, either by the keystore constructor or by the final setters. When a TSA client
 * is set, a time-stamp token over the signature value is attached as an unsigned attribute; the
 * external-signing flag is only stored and read back.
 */
package cz.obvator.sdk.sign;

import cz.obvator.sdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Makes the detached CMS signature (SHA-256 with RSA) of the signed byte ranges, time-stamped when
 * a TSA client is set.
 */
public abstract class CreateSignatureBase implements SignatureInterface {

	private PrivateKey privateKey;
	private Certificate certificate;
	private Certificate[] certificateChain;
	private TSAClient tsaClient;
	private boolean externalSigning;

	/**
	 * Leaves every field unset, so a subclass must supply the key, certificate and chain through
	 * the setters before sign is called.
	 */
	protected CreateSignatureBase() {
	}

	/**
	 * Takes the private key and certificate chain of the alias, or of the keystore's first alias
	 * when the alias is blank.
	 */
	public CreateSignatureBase(KeyStore keystore, char[] pin, String alias)
			throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException {
		// Utils.empty treats blank as absent, so an alias made only of spaces also picks the first
		// alias the keystore enumerates.
		if (Utils.empty(alias)) {
			alias = keystore.aliases().nextElement();
		}
		setPrivateKey((PrivateKey) keystore.getKey(alias, pin));
		setCertificateChain(keystore.getCertificateChain(alias));
		// The first chain entry is the signer's own certificate, and sign later casts it to
		// X509Certificate.
		setCertificate(certificateChain[0]);
	}

	public final void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * The signer certificate.
	 */
	public final void setCertificate(Certificate certificate) {
		this.certificate = certificate;
	}

	public final void setCertificateChain(Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	public void setTsaClient(TSAClient tsaClient) {
		this.tsaClient = tsaClient;
	}

	public void setExternalSigning(boolean externalSigning) {
		this.externalSigning = externalSigning;
	}

	public boolean isExternalSigning() {
		return externalSigning;
	}

	@Override
	public byte[] sign(InputStream content) throws IOException {
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey), (X509Certificate) certificate));
			generator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));
			// Passing false makes the signature detached: the content is hashed but not embedded,
			// because the PDF already holds the signed bytes.
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false);
			if (tsaClient != null) {
				// The stamp covers the signature value, so it can only be added after generate has
				// produced that value.
				signedData = addSignatureTimeStamp(signedData);
			}
			return signedData.getEncoded();
		} catch (GeneralSecurityException | CMSException | OperatorCreationException e) {
			// Crypto failures are wrapped so the method keeps the IOException signature required
			// by SignatureInterface.
			throw new IOException(e);
		}
	}

	/**
	 * Adds the TSA's token on the signature value as the signature-time-stamp unsigned attribute.
	 */
	private CMSSignedData addSignatureTimeStamp(CMSSignedData signedData) throws IOException {
		// The generator was given exactly one signer info, so the first signer is the only one.
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		byte[] token = tsaClient.getTimeStampToken(signer.getSignature()).getEncoded();
		Attribute attribute = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(ASN1Primitive.fromByteArray(token)));
		// SignerInformation and CMSSignedData are immutable, so new objects are built; unsigned
		// attributes are outside the signed digest, so the signature stays valid.
		signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(attribute));
		return CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
	}
}
