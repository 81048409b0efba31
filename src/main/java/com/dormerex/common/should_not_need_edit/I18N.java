/*
 * Stores the app Resources once and looks up localized strings, filling the placeholders {0}, {1}
 * and so on with the given arguments.
 */
package com.dormerex.common.should_not_need_edit;

import android.content.res.Resources;

import androidx.annotation.StringRes;

public class I18N {

    private static Resources resources;

    public static void init(Resources in) {
        // Only the first call takes effect; later calls keep the earlier Resources.
        if(resources == null){
            resources = in;
        }
    }

    public static String _T(@StringRes int id, Object... format) {
        if (resources == null)
            throw new RuntimeException("Forgot to initialize i18n");
        String s = resources.getString(id);
        for (int i = 0; i < format.length; i++) {
            // Example: "Door {0}" with argument 3 gives "Door 3".
            s = s.replace("{" + i + "}", format[i].toString());
        }

        return s;
    }
}
