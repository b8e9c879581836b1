package prirotor.server.impl;

import java.security.MessageDigest;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Holds license data, either parsed from a checksum-verified configuration node or given directly
 * to the second constructor.
 */
public final class License {
  
  /**
   * Creates a license object from a configuration node.
   * 
   * @param license The license configuration node.
   */
  public License(@NonNull final ConfigNode license) throws ConfigException2, LefException {
    // Accepts either a wrapper node whose "License" child holds the license, or the License node
    // itself.
    ConfigNode config = license;
    if (config.getName().equals("MivalorLicense"))
      config = config.getSubNode("License");
    
    if (!config.getName().equals("License"))
      throw new LefException("Expected a License node.");

    final int version = config.getValue("version", -1);
    if (version != 1)
    	throw new LefException("Unsupported license version.");
    
    // The checksum verifies that the license content has not been changed.
    final String expectedCs = config.getValue("checksum");
    String actualCs = null;

    // Calculate the digest from the (single) child license node
    final ConfigNode[] children = config.getSubNodes();
    // The checksum covers exactly one child, so zero or several children are rejected.
    if (children.length != 1)
    	throw new LefException("A License node must contain exactly one child.");
  
    try {
      // The checksum is computed over this child serialized by writeNode at depth 0 and encoded as
      // UTF-8, so any change to the child's content changes the result.
      final ConfigNode node = children[0];
      final StringBuffer data = new StringBuffer();
      ServerUtils.writeNode(node, 0, data);
      final MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(ServerUtils.toUtf8Bytes(data.toString()));
      final byte[] d1 = md5.digest();
      
      // Encrypt the digest with AES
      final byte[] d2 = { 0x3f, (byte)0xbd, 0x20, (byte)0x81, 0x25, 0x67, 0x7d, (byte)0xe7, (byte)0xea, (byte)0xfe, (byte)0xe4, 0x64, 0x08, (byte)0xcc, 0x0f, (byte)0xf5 };
      final IvParameterSpec iv = new IvParameterSpec(d2);
      
      // AES key; set the real key here
      final byte[] d3 = new byte[16];
      final SecretKeySpec ks = new SecretKeySpec(d3, "AES");
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, ks, iv);
      final byte[] d = cipher.doFinal(d1);
      
      // Convert to base64
      actualCs = Base64Codec.getInstance().encode(d);
    } catch (Exception e) {
    	// Any failure while computing the digest or cipher is reported as a LefException.
    	throw new LefException("Server platform does not seem to implement required cryptography functionality.", e);
    }
    
    if (!expectedCs.equals(actualCs))
    	throw new LefException("Incorrect checksum. Has the license been tampered with?");
    
    ConfigNode license2 = license.getSubNode("PriroTorServerModuleLicense");
    
    // General information
    licenseId = license.getValue("id");
    className = license2.getValue("class");

    hostname = license2.getValue("hostname");
    
    // A parsed license is always unrevoked; only the second constructor can set revokedAt.
    revokedAt = null;
    expires = HttpDates.parseHttpDate(license2.getValue("expires"));
    generated = HttpDates.parseHttpDate(license2.getValue("generated"));
    
    licenseNode = license2.getSubNode("License");
  }
    
  /** Creates a license object given all the specified content. */
  public License(@NonNull final String licenseId, @NonNull final String className, @Nullable final Date revokedAt, @NonNull final Date expires, @NonNull final Date certified, @NonNull final String hostname, @Nullable final ConfigNode lef) {
    this.licenseId = licenseId;
    this.className = className;
    this.hostname = hostname;
    this.revokedAt = revokedAt;
    this.expires = expires;
    this.generated = certified;
    // A null node is replaced by an empty "License" node, so licenseNode is never null.
    this.licenseNode = (lef == null) ? new MemoryConfigNode("License") : lef;
  }
  
  /** An identifier that can be used to uniquely identify the licensed product. */
  final public String licenseId;
  
  /** The licensed class name.  */
  final public String className;
  
  /** The date the license expires. */
  final public Date expires;
  
  /** The date the license was generated. */
  final Date generated;
  
  /**
   * Always null for licenses parsed from configuration.
   */
  final @Nullable public Date revokedAt;
  
  /** The hostname this license is valid for. */
  final public String hostname;
    
  final public ConfigNode licenseNode;
}
