/*
 * Collects written bytes in an in-memory list and, on each flush or close, writes the full content
 * to the binary store under the file name and stamps its modified time in the table. Seeking back
 * lets later writes overwrite bytes; writing at the end appends.
 */
package quararix.index.store.ace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.IndexOutput;

public class ACEOutputStream extends IndexOutput {

	List<Byte> outputBuffer = new ArrayList<Byte>();
	int currentPosition = 0;

	String fileName = null;

	public ACEOutputStream(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Flushes first, so the store holds the same bytes that are then copied to out.
	 */
	public void writeTo(IndexOutput out) throws IOException {
		flush();
		byte[] b = new byte[outputBuffer.size()];
		for (int i = 0; i < outputBuffer.size(); i++)
			b[i] = outputBuffer.get(i);
		out.writeBytes(b, b.length);
	}

	public void reset() {
		outputBuffer.clear();
		currentPosition = 0;
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	@Override
	public void seek(long pos) throws IOException {
		// A seek beyond the current length is ignored.
		if (pos <= outputBuffer.size())
			currentPosition = (int) pos;
	}

	@Override
	public long length() {
		return outputBuffer.size();
	}

	@Override
	public void writeByte(byte b) throws IOException {

		// Because seek never goes beyond the size, this branch is reached only with the position
		// equal to the size.
		if (currentPosition >= outputBuffer.size())
			outputBuffer.add(b);
		else
			outputBuffer.set(currentPosition, b);

		currentPosition++;
	}

	@Override
	public void writeBytes(byte[] b, int off, int len) throws IOException {
		// When off + len exceeds the array length nothing is written; otherwise each byte passes
		// through writeByte in order.
		for (int i = off; i < off + len && off + len <= b.length; i++) {
			writeByte(b[i]);
		}
	}

	@Override
	public void flush() throws IOException {
		// Every flush copies and uploads the entire buffer, not just bytes added since the last
		// one.
		byte[] b = new byte[outputBuffer.size()];
		for (int i = 0; i < outputBuffer.size(); i++)
			b[i] = outputBuffer.get(i);
		ACEFileServiceHelper.getInstance().saveBinaryFile(b, fileName);
		ACEFileHelper.getInstance().updateFile(fileName);
	}

	@Override
	public long getFilePointer() {
		return currentPosition;
	}

}
