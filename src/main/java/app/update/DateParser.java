/*
 * Parses update-reply timestamps with SimpleDateFormat and turns a ParseException into the checked
 * DateParseException, whose message holds the text that failed.
 */
package app.update;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the release date of an update reply, an ISO 8601 time such as 2026-12-01T10:00:00Z.
 */
final class DateParser {
    /**
     * XXX accepts Z or an offset such as +02:00.
     */
    static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    static class DateParseException extends Exception {
        DateParseException(String message) {
            super(message);
        }
    }

    private DateParser() {
    }

    static Date parse(String text) throws DateParseException {
        try {
            // A new formatter per call, so no SimpleDateFormat instance is ever shared between
            // threads.
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new DateParseException("unreadable date: " + text);
        }
    }
}
