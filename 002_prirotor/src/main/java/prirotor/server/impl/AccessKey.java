package prirotor.server.impl;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.time.FastDateFormat;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Represents an alias with access to one or more services.
 */
public class AccessKey extends ServiceList {
	/**
	 * FastDateFormat is thread-safe, so this single shared instance serves every key; the pattern
	 * keeps only the day, so any time of day is dropped on format.
	 */
	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMdd");

	public static @NonNull Date parseDate(@NonNull final String date) throws ParseException { return dateFormat.parse(date); }
	public static @NonNull String formatDate(@NonNull final Date date) { return dateFormat.format(date); }

	/**
	 * Constructs an AccessKey by reading the fields from the supplied config node.
	 *
	 * @param secretKey The secret key.
	 * @param node The node to read the values/sub nodes from.
	 * @throws Exception If any of the required values are missing. Please note that this
	 * constructor does not check the validity of any defaulted values (e.g. expiration, 
	 * description, etc). Therefore it is possible to construct an invalid key.
	 */
	public AccessKey(@NonNull final SecretKeySpec secretKey, @NonNull final ConfigNode node) throws Exception {
		// Only "user" and "key" are required here; expiration, description and referrer fall back
		// to defaults whose contents are not checked.
		this(
			secretKey,
			node.getValue("user"),
			node.getValue("key"),
			node.getValue("expiration", (String) null),
			node.getValue("description", ""),
			node.getValue("allowedReferrer", (String) null),
			parseServices(node));
	}

	public AccessKey(@NonNull final SecretKeySpec secretKey, @NonNull final String user, @NonNull final String key, @Nullable final String expiration, @Nullable final String description, @Nullable final String allowedReferrer, @NonNull final String... services)
		throws ParseException, PatternSyntaxException, ServiceException {
		// A null expiration string skips parsing and becomes the far-future date in the Date
		// constructor; "20240131"-style input is parsed in the default time zone at midnight.
		this(secretKey, user, key, expiration == null ? null : dateFormat.parse(expiration), description, allowedReferrer, services);
	}

	/**
	 * Constructs an AccessKey with a given value and assigns it to the given user.
	 *
	 * @param secretKey The secret key.
	 * @param user The username of the user to assign the key to.
	 * @param key The value of the alias.
	 * @param expiration The date on which the alias expires. If null, the alias never expires.
	 * @param allowedReferrer A regular expression that must match the Referer header
	 * if the key is used with a credentialed URL. If the parameter is null or the empty
	 * string, all referrers are allowed.
	 * @param services The services to allow for this alias. Each element must be a
	 * valid service coordinate.
	 * @throws PatternSyntaxException If the credential regular expression fails
	 * to compile.
	 * @throws ServiceException If a given service is not a valid coordinate.
	 */
	public AccessKey(@NonNull final SecretKeySpec secretKey, @NonNull final String user, @NonNull final String key, @Nullable final Date expiration, @Nullable final String description, @Nullable final String allowedReferrer, @NonNull final String... services) throws PatternSyntaxException, ServiceException {
		// Services are stored by the superclass before they are checked, so an invalid coordinate
		// still throws before any field is assigned and no key escapes.
		super(services);
		for (final String service : services) {
			if(!ArtifactUtil.isCoordinate(service)) {
				throw new ServiceException("Invalid service '"+service+"'");
			}
		}

		this.secretKey = secretKey;
		this.key = key;
		this.user = user;
		// Null expiration is stored as the far-future sentinel, so expiration is never null and
		// toConfigNode can leave the attribute out for it.
		this.expiration = expiration == null ? HttpDates.farFutureDate() : expiration;
		this.description = description == null ? "" : description;
		// An empty string is treated like null so that "" means any referrer; anything else must
		// compile or the constructor throws PatternSyntaxException.
		this.allowedReferrer = allowedReferrer != null && !allowedReferrer.isEmpty() ? Pattern.compile(allowedReferrer) : null;
		this.created = new Date();
	}

	/**
	 * Creates an AccessKey that never expires, without description or
	 * referrer restriction.
	 */
	protected AccessKey(@NonNull final SecretKeySpec secretKey, @NonNull final String user, @NonNull String key) {
		// This path does no service validation and never compiles a referrer pattern.
		this.secretKey = secretKey;
		this.user = user;
		this.key = key;
		this.expiration = HttpDates.farFutureDate();
		this.description = "";
		this.allowedReferrer = null;
		this.created = new Date();
	}

	/** 
	 * The secret key this alias was created with.
	 */
	private final @NonNull SecretKeySpec secretKey;

	/**
	 * The user to which this alias is assigned.
	 */
	public final @NonNull String user;
	
	/**
	 * The date on which this alias expires.
	 * The value is serialized solely as a date (yyyyMMdd: e.g. 19890808 for Aug 8th 1989).
	 *
	 * @return The date on which this alias expires.
	 */
	public final @NonNull String getExpiration() {
		// Formatting drops the time of day, so two keys that expire on the same day give the same
		// string.
		return dateFormat.format(expiration);
	}
	public final @NonNull Date expiration;

	/**
	 * An optional description for this entry.
	 */
	public final @NonNull String description;

	/**
	 * Represents the actual key value of the item in the service map.
	 */
	public final @NonNull String key;

	/**
	 * A regular expression used to validate the Referer header for a
	 * credentialed request with this key.
	 * If no expression is set, "" is returned, indicating all referrers are allowed.
	 *
	 * @return The regular expression that must match the HTTP Referer header for
	 * credentialed requests.
	 */
	public final @NonNull String getAllowedReferrer() { return allowedReferrer == null ? "" : allowedReferrer.pattern(); }
	private final @Nullable Pattern allowedReferrer;

	/**
	 * The date and time at which this object was created (actually when its constructor completed).
	 * It is not written by toConfigNode().
	 */
	/*package*/ final @Nullable Date created;

	/**
	 * Checks whether the alias is still valid.
	 *
	 * @return True if the alias has not expired. Note that the expiration is
	 * specified at day granularity, so an alias which is valid today (relative
	 * to the local now) will only expire tomorrow (i.e. [now] < [expiration + 1 day]).
	 */
	public final boolean isValid() {
		// The expiration is taken as the whole day: with expiration 20240131 at midnight, the key
		// is still valid until 20240201 00:00 local time.
		return isActiveOn(new Date());
	}

	/**
	 * @return True if the alias has not expired on the given date.
	 */
	private boolean isActiveOn(final @NonNull Date date) {
		// Adding a calendar day rather than 24 hours keeps the bound at the next local midnight
		// even across a daylight-saving change.
		final Calendar expirationCalendar = Calendar.getInstance();
		expirationCalendar.setTime(expiration);
		expirationCalendar.add(Calendar.DAY_OF_YEAR, 1);
		return date.before(expirationCalendar.getTime());
	}

	/**
	 * Validates if the given referrer is allowed to use this key.
	 *
	 * @return True if the referrer is allowed.
	 */
	public final boolean allowsReferrer(@Nullable final String referrer) {
		// A missing Referer is matched as "", so a pattern that cannot match the empty string
		// rejects requests that have no header. matches() needs the whole header to match, not
		// just part of it.
		return allowedReferrer == null || allowedReferrer.matcher(referrer == null ? "" : referrer).matches();
	}

	/**
	 * Serializes the object to a ConfigBuilder node.
	 *
	 * @return A ConfigNode which can be serialized to an XML node.
	 */
	@SuppressWarnings("null")
	public @Nullable ConfigNode toConfigNode() {
		final AccessKey item = this;
		final ConfigBuilder node = ConfigBuilder.create("Key").setProperty("key", item.key).setProperty("user", item.user);
		// The far-future sentinel is left out so that reading the node back gives a null
		// expiration, which maps to the same sentinel again.
		if(!HttpDates.isFarFuture(item.expiration)) {
			node.setProperty("expiration", item.getExpiration());
		}

		if(item.description.length() > 0) {
			node.setProperty("description", item.description);
		}

		if(item.allowedReferrer != null) {
			node.setProperty("allowedReferrer", item.allowedReferrer.pattern());
		}

		// Services are written as child nodes; parseServices reads them back when the node is
		// loaded again.
		for(final String service: item.getServices()) {
			node.setNode(ArtifactUtil.createServiceNode(service));
		}

		return node.getNode();
	}

	@Override
	public @NonNull String toString() {
		@NonNull String s = key;
		if(description.length() > 0) { s += " ["+description+"]"; }
		return s;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The fields here mirror equals: the referrer is compared by pattern text and expiration
		// by day string, so keys created at different times still hash and compare equal.
		result = prime * result + ((allowedReferrer == null) ? 0 : allowedReferrer.pattern().hashCode());
		result = prime * result + description.hashCode();
		result = prime * result + getExpiration().hashCode();
		result = prime * result + key.hashCode();
		result = prime * result + services.hashCode();
		result = prime * result + user.hashCode();
		return result;
	}

	@Override
	public boolean equals(@Nullable final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison keeps subclasses such as a licence key from being equal to a
		// plain AccessKey with the same fields.
		if (getClass() != obj.getClass()) {
			return false;
		}
		AccessKey other = (AccessKey) obj;
		if (!this.getAllowedReferrer().equals(other.getAllowedReferrer())) {
			return false;
		}
		if (!this.getExpiration().equals(other.getExpiration())) {
			return false;
		}
		if (!description.equals(other.description)) {
			return false;
		}
		if (!key.equals(other.key)) {
			return false;
		}
		if (!services.equals(other.services)) {
			return false;
		}
		if (!user.equals(other.user)) {
			return false;
		}
		return true;
	}
}
