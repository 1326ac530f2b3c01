package max.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

/**
 * Holds the whole file decoded into chars, so charAt, length and subSequence count decoded chars,
 * not bytes.
 */
public class FileCharSequence implements CharSequence {

	// The CharBuffer holding the chars
	private CharBuffer charBuffer;

	/**
	 * Create the sequence from the given file. Uses the default ISO-8859-1
	 * charset.
	 */
	public FileCharSequence(File file) throws IOException {
		// "8859_1" is a Java alias for ISO-8859-1, where each byte decodes to exactly one char, so
		// a 1000-byte file gives length() 1000.
		this(file, "8859_1");
	}

	/**
	 * Creates the sequence from the given file. Uses the given charset.
	 * 
	 * @param charSet
	 *            Mnemonic name of the charset
	 */
	public FileCharSequence(File file, String charSet) throws IOException {

		// Open a channel on the file
		FileInputStream fis = new FileInputStream(file);
		try {
			FileChannel fc = fis.getChannel();

			// Memory-map the file
			ByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, (int) fc.size());

			// Get a decoder for the desired charset
			Charset cs = Charset.forName(charSet);
			// A decoder from newDecoder reports malformed input by default, so decode throws a
			// CharacterCodingException rather than substituting chars.
			CharsetDecoder cd = cs.newDecoder();

			// Decode the buffer and save the result
			charBuffer = cd.decode(bb);
		} finally {
			// Closing the stream closes its channel too, also when decoding throws
			fis.close();
		}
	}

	public FileCharSequence(String fileName) throws IOException {
		this(new File(fileName));
	}

	public FileCharSequence(String fileName, String charSet) throws IOException {
		this(new File(fileName), charSet);
	}

	public char charAt(int idx) {
		return charBuffer.charAt(idx);
	}

	public int length() {
		return charBuffer.length();
	}

	public CharSequence subSequence(int start, int end) {
		// The result shares this buffer's content; start and end must satisfy 0 <= start <= end <=
		// length().
		return charBuffer.subSequence(start, end);
	}

	public String toString() {
		return charBuffer.toString();
	}

	// Sample invocation
	public static void main(String[] args) throws Exception {
		String file = args[0];
		int start = Integer.parseInt(args[1]);
		int end = Integer.parseInt(args[2]);

		FileCharSequence seq = new FileCharSequence(file);
		CharSequence subseq = seq.subSequence(start, end);

		System.out.println("*************************************************");
		System.out.println("*************************************************");
		System.out.println(seq.toString());
		System.out.println("*************************************************");
		System.out.println("*************************************************");
		System.out.println(subseq.toString());
		System.out.println("*************************************************");
		System.out.println("*************************************************");
	}

}
