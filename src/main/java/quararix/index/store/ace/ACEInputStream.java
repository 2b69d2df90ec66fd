/*
 * Reads a stored file as a Lucene IndexInput by loading its whole content into memory when
 * constructed, then serving every read and seek from that array. close has nothing to release.
 */
package quararix.index.store.ace;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.lucene.store.IndexInput;

public class ACEInputStream extends IndexInput implements Cloneable {

byte[] inputBuffer;
int currentPosition=0;

	public ACEInputStream(String fileName) throws IOException {				
		if (ACEFileServiceHelper.getInstance().isFileExist(fileName)){
			inputBuffer = ACEFileServiceHelper.getInstance().getBinaryFile(fileName);
			currentPosition = 0;
		}
		else
			throw new FileNotFoundException(fileName);
	}

	@Override
	public void close() throws IOException {
		
	}

	@Override
	public long length() {
		return inputBuffer.length;
	}

	@Override
	public byte readByte() throws IOException {
		// Past the end this returns -1 instead of throwing.
		if (currentPosition<inputBuffer.length)
			return inputBuffer[currentPosition++];
		else
			return -1;
	}

	@Override
	public void readBytes(byte[] b, int off, int len) throws IOException {
		// Copies at most what remains: with 10 bytes, position 8 and len 5, readLen is 2 and the
		// position becomes 10.
		int readLen = currentPosition+len<=inputBuffer.length?len:inputBuffer.length-currentPosition;
		System.arraycopy(inputBuffer, currentPosition, b, off, readLen);
		currentPosition += readLen;
	}

	@Override
	public long getFilePointer() {
		return currentPosition;
	}

	@Override
	public void seek(long pos) {
		// A seek beyond the length is ignored, and the position stays unchanged.
		if (pos<=inputBuffer.length)
			currentPosition = (int) pos;
	}

}
