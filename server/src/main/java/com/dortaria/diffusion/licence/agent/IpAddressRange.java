package com.dortaria.diffusion.licence.agent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an Internet address or range of addresses. Addresses can either be a Classless
 * Inter-Domain Routing address in the form {@code xxx.xxx.xxx.xxx/bits} or as an IP address in the
 * form {@code xxx.xxx.xxx.xxx}.
 */
public final class IpAddressRange implements AddressRule {

  private static final Pattern IP_PATTERN =
      Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$");

  final long minAddress;
  final long mask;
  private final String text;

  /**
   * Parse a XXX.XXX.XXX.XXX/mm (CIDR) or plain XXX.XXX.XXX.XXX (simple IP v4), or error.
   *
   * @param addr The address to parse
   * @return A new IpAddressRange object
   */
  public static IpAddressRange parse(String addr) {
    final String trimmed = addr.trim();
    final int separatorIndex = trimmed.indexOf('/');
    if (separatorIndex == -1) {
      // A plain address is treated as a /32 range, which matches that address only.
      return new IpAddressRange(trimmed, 32, trimmed);
    } else {
      // Only the upper bound is checked; a mask of 0 matches every address.
      final int maskBits = Integer.parseInt(trimmed.substring(separatorIndex + 1));
      if (maskBits > 32) {
        throw new IllegalArgumentException("Invalid mask length in " + trimmed);
      }
      final String mainAddress = trimmed.substring(0, separatorIndex);
      return new IpAddressRange(mainAddress, maskBits, trimmed);
    }
  }

  private IpAddressRange(final String baseAddress, final int maskBits, final String addressText) {
    this.minAddress = ipToLong(baseAddress);
    // 24 bits gives ((1 << 24) - 1) << 8 = 0xFFFFFF00; 32 bits gives 0xFFFFFFFF.
    this.mask = ((1L << maskBits) - 1L) << (32 - maskBits);
    this.text = addressText;
  }


  /**
   * @param address The host address
   * @return The IP address as a {@code long}
   */
  /* package */ static long ipToLong(final String address) {
    final Matcher matcher = IP_PATTERN.matcher(address);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Invalid IP Address: " + address);
    }
    return (parseOctet(matcher.group(1)) << 24) +
        (parseOctet(matcher.group(2)) << 16) +
        (parseOctet(matcher.group(3)) << 8) +
        parseOctet(matcher.group(4));
  }

  /**
   * Parse an octet in an IP address.
   */
  private static long parseOctet(final String s) {
    final long result = Long.parseLong(s);
    // The pattern allows up to three digits, so values from 256 to 999 are rejected here.
    if (result > 0xff) {
      throw new IllegalArgumentException("Invalid octet: " + s);
    }
    return result;
  }

  private long getMinAddress() {
    return minAddress;
  }

  private long getMask() {
    return mask;
  }

  /**
   * @param address The address to check if it is in range
   * @return Whether the given address is in the range represented by this object.
   */
  public boolean matchesAddress(String address) {
    return ((minAddress & mask) == (ipToLong(address) & mask));
  }

  @Override
  public String toString() {
    return text;
  }
}
