/*
 * Builds an RFC 3161 request over the digest of the given bytes, with a random nonce and the TSA
 * certificate requested. It sends the request over HTTP and returns the token once the response
 * has been validated against the request. The MessageDigest passed in sets the hash algorithm and
 * is reused on every call.
 */
package cz.obvator.sdk.sign;

import cz.obvator.sdk.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Asks an RFC 3161 time-stamp authority over HTTP for a token, with HTTP basic authentication
 * when a user name and password are given.
 */
public class TSAClient {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final URL url;
	private final String username;
	private final String password;
	private final MessageDigest digest;

	public TSAClient(URL url, String username, String password, MessageDigest digest) {
		this.url = url;
		this.username = username;
		this.password = password;
		this.digest = digest;
	}

	/**
	 * Returns the token on the digest of the content, checked against the request.
	 */
	public TimeStampToken getTimeStampToken(byte[] content) throws IOException {
		// The digest is reset first so that leftover input from an earlier or failed call is not
		// mixed into this hash.
		digest.reset();
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(true);
		// The algorithm OID is looked up from the digest's JCA name, for example SHA-256, so the
		// imprint and its declared algorithm agree.
		TimeStampRequest request = generator.generate(
				new DefaultDigestAlgorithmIdentifierFinder().find(digest.getAlgorithm()).getAlgorithm(),
				digest.digest(content), BigInteger.valueOf(RANDOM.nextLong()));

		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		// Credentials are sent only when the user name is not blank and a password is present,
		// even an empty one.
		if (!Utils.empty(username) && password != null) {
			byte[] credentials = (username + ":" + password).getBytes(StandardCharsets.UTF_8);
			connection.setRequestProperty("Authorization", "Basic " + Utils.encodeBase64(credentials));
		}
		try (OutputStream output = connection.getOutputStream()) {
			output.write(request.getEncoded());
		}
		byte[] answer;
		try (InputStream input = connection.getInputStream()) {
			answer = IOUtils.toByteArray(input);
		}

		try {
			TimeStampResponse response = new TimeStampResponse(answer);
			// Validation compares the reply's nonce, imprint and algorithm with the request and
			// throws TSPException on a mismatch.
			response.validate(request);
			// A rejected request can pass validation without a token, so the reply's status text
			// goes into the error instead.
			if (response.getTimeStampToken() == null) {
				throw new IOException("No time stamp token from " + url + ": " + response.getStatusString());
			}
			return response.getTimeStampToken();
		} catch (TSPException e) {
			throw new IOException(e);
		}
	}
}
