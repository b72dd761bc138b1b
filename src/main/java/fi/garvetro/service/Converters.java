/*
 * Lets Room store Date values and the Classification and State enums. Dates become epoch
 * milliseconds in an INTEGER column, and enums become their string form in a TEXT column. Null
 * passes through unchanged in both directions.
 */
package fi.garvetro.service;

import androidx.room.TypeConverter;

import fi.garvetro.service.entity.Classification;
import fi.garvetro.service.entity.State;

import java.util.Date;

public class Converters {
    @TypeConverter
    public static Date fromTimestamp(Long value) {
        // The value is milliseconds since the epoch, the same unit that Date.getTime returns.
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Classification classificationFromString(String value) {
        // valueOf accepts only an exact constant name, so a stored string that matches no constant
        // throws IllegalArgumentException.
        return value == null ? null : Classification.valueOf(value);
    }

    @TypeConverter
    public static String classificationToString(Classification classification) {
        return classification == null ? null : classification.toString();
    }

    @TypeConverter
    public static State stateFromString(String value) {
        // Like classificationFromString, an unmatched string throws IllegalArgumentException.
        return value == null ? null : State.valueOf(value);
    }

    @TypeConverter
    public static String stateToString(State state) {
        return state == null ? null : state.toString();
    }

}
