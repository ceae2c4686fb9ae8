/*
 * Base for the JSON parsers, with two helpers that turn the next value of any token type into a
 * string, so subclasses can read loosely typed fields without checking types themselves.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import app.core.EpgController;
import app.model2.Parser;

import java.io.IOException;
import java.util.List;

public abstract class JsonValueParser implements Parser {
	/**
	 * Normalizes flags: true or the number 1 give "True", false or any other integer give "False",
	 * strings pass through unchanged, and any other token is skipped as "False". Callers compare
	 * case-insensitively with "true".
	 */
	public static String readBooleanText(JsonReader reader) throws IOException {
		if (JsonToken.BOOLEAN.equals(reader.peek())) {
			return reader.nextBoolean() ? "True" : "False";
		}
		else if (JsonToken.NUMBER.equals(reader.peek())) {
			return (reader.nextInt() == 1) ? "True" : "False";
		}
		else if (JsonToken.STRING.equals(reader.peek())) {
			return reader.nextString();
		}
		else {
			reader.skipValue();
			return "False";
		}
	}

	public static String readText(JsonReader reader) throws IOException {
		if (JsonToken.STRING.equals(reader.peek())) {
			return EpgController.removeSpecialChars(reader.nextString());
		}
		else if (JsonToken.NUMBER.equals(reader.peek())) {
			// Numbers are read as strings, so a value such as 1.50 keeps its text form and is not
			// reformatted.
			return EpgController.removeSpecialChars(String.valueOf(reader.nextString()));
		}
		else if (JsonToken.NULL.equals(reader.peek())) {
			reader.skipValue();
			return "";
		}
		else if (JsonToken.NAME.equals(reader.peek())) {
			return EpgController.removeSpecialChars(reader.nextName());
		}
		else if (JsonToken.BOOLEAN.equals(reader.peek())) {
			return Boolean.valueOf(reader.nextBoolean()).toString();
		}
		else {
			EpgController.log("Unknown JSON type " + reader.peek(), false, false, false);
			reader.skipValue();
			return "";
		}
	}

	@Override
    public abstract List<?> parse(JsonReader strm);

}
