/*
 * Stand-in for an RFC 3161 time-stamp authority, for tests and tries of the SDK's time-stamped
 * signing on this machine. It answers application/timestamp-query POSTs with a time-stamp
 * response computed from the request (its hash, nonce, the current time and a serial number),
 * signed with a key and a certificate of its own made at start. With a user name and password it
 * answers 401 to a request without the matching HTTP basic authentication.
 *
 * Start: java -cp <the SDK's dependencies> stubs/TimeStampAuthority.java PORT [USER PASSWORD]
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TimeStampAuthority implements AutoCloseable {

	private final HttpServer server;
	private final String expectedAuthorization;
	private final TimeStampResponseGenerator responses;
	private final X509Certificate certificate;
	private final AtomicLong serial = new AtomicLong();

	/**
	 * Listens on the loopback address; port 0 takes a free one. A null user asks for no
	 * authentication.
	 */
	public TimeStampAuthority(int port, String user, String password) throws Exception {
		expectedAuthorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Test Time Stamp Authority");
		long now = System.currentTimeMillis();
		// The signing certificate is self-signed and made anew at each start, valid from a minute
		// before start to a day after. Its tokens therefore chain to no trusted root, unlike a
		// public time-stamp authority's, and have to be validated against getCertificate().
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), name, keys.getPublic());
		builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		certificate = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));

		DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build()
				.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.getPrivate(), certificate), sha256,
				new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		tokens.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public String url() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			if (expectedAuthorization != null
					&& !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tsa\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			TimeStampRequest request = new TimeStampRequest(IOUtils.toByteArray(exchange.getRequestBody()));
			// Serial numbers restart at 1 in every instance, so separate instances or restarts
			// repeat them, whereas RFC 3161 requires a real authority's serials to be unique
			// across all its tokens.
			byte[] response = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date())
					.getEncoded();
			exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, response.length);
			try (OutputStream output = exchange.getResponseBody()) {
				output.write(response);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		TimeStampAuthority tsa = new TimeStampAuthority(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
				args.length > 2 ? args[2] : null);
		System.out.println("Time-stamp authority stand-in at " + tsa.url());
	}
}
