/*
 * Parses an address with an optional /prefix into the inclusive numeric range it covers, held as
 * unsigned BigIntegers plus an IPv4 flag.
 */
package prirotor.server.impl;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.jdt.annotation.NonNull;

public final class CidrRange {

	public final BigInteger low;
	public final BigInteger high;
	public final boolean ipv4;

	public CidrRange(@NonNull String pCidrNotation) {
		super();

		String[] lTokens = pCidrNotation.split("/");

		try {
			InetAddress lAddress = InetAddress.getByName(lTokens[0]);

			byte[] lBytes = lAddress.getAddress();

			ipv4 = lBytes.length == 4;

			// A missing prefix means a single host: /32 for IPv4, /128 for IPv6.
			int lMask = lTokens.length < 2 ?(ipv4 ?32 :128) :Integer.parseInt(lTokens[1]);

			if (lMask < 0 || (ipv4 && lMask > 32) || (!ipv4 && lMask > 128)) {
				throw new IllegalArgumentException("Invalid CIDR mask: /" + lMask);
			}

			BigInteger lSubnetMask = BigInteger.ONE.shiftLeft((lBytes.length << 3) - lMask).subtract(BigInteger.ONE);

			low = (new BigInteger(1, lBytes)).andNot(lSubnetMask);
			high = low.or(lSubnetMask);
		} catch (UnknownHostException bExcp) {
			throw new IllegalArgumentException("Invalid CIDR: " + pCidrNotation);
		}
	}
}
