package prirotor.server.impl;

final class UniqueIdGenerator
{
    private static int sequence = 0;
    private static int lastHour = 0;

    final long value;

    public UniqueIdGenerator(final long id)
    {
        this.value = id;
    }

    /**
     * Appends the hour (modulo 1000), padded with zeros, to sb and returns a value built
     * from the per-hour sequence number, the second within the hour and the domain.
     */
    static synchronized long generateId(final StringBuffer sb, final long domain)
    {
        final long time = System.currentTimeMillis();
        // Hours since the epoch modulo 1000; the sequence restarts whenever this value changes.
        final int threeDigits = (int) (time / 1000L / 60L / 60L) % 1000;
        long value = 0;
        String hourString;

        if (threeDigits != UniqueIdGenerator.lastHour) {
            UniqueIdGenerator.lastHour = threeDigits;
            UniqueIdGenerator.sequence = 0;
        }
        else {
            UniqueIdGenerator.sequence++;
        }

        hourString = Integer.toString(UniqueIdGenerator.lastHour);

        // Pads relative to the buffer's current length, so text already in sb counts toward the
        // three characters.
        while ((sb.length() + hourString.length()) < 3) {
            sb.append('0');
        }

        sb.append(hourString);
        // Layout: sequence times 1,000,000, plus seconds within the hour (0 to 3599) times 100,
        // plus domain; for example, sequence 2, second 125 and domain 7 give 2012507. The domain
        // only stays separate when it is below 100.
        value = (UniqueIdGenerator.sequence * 10000L * 100L) + (((int) (time / 1000L) % 3600) * 100)
                + domain;

        return value;
    }

}
