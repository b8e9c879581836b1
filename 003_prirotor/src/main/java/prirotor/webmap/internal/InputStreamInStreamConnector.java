package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import prirotor.RaveException;

public class InputStreamInStreamConnector implements StreamSource {
	static {
		Logger.get("prirotor.internal.InputStreamInStreamConnector");
	}

	public void readInto(BitReader2 target, int length) throws RaveException {
		// four spare bytes so the bit reader can always fetch a whole word
		byte[] buf = new byte[4 + length];
		try {
			AttributeLookup.readFully(stream, buf, 0, length);
		} catch (IOException e) {
			throw new RaveException("Error reading stream");
		}
		target.load(buf, 0, length);
	}

	InputStream stream;
}
