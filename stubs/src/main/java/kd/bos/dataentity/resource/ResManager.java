package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

/** Stand-in host: texts by resource key; one language here, so the given text is the text. */
public class ResManager {
    /** The text; with args, its {0}.. placeholders are filled by MessageFormat. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
