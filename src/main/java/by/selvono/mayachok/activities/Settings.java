/*
 * Builds one view per setting in DEFAULTS order, filled with the stored value or the default. The
 * save button reads every view back into an editor, checking MODE and SYNC_MODE against their
 * enums. It then applies the edit and asks Preferences.restart to restart monitoring, comparing
 * against the mode read before saving.
 */
package by.selvono.mayachok.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import by.selvono.mayachok.Preferences;
import by.selvono.mayachok.R;

import java.util.HashMap;
import java.util.Map;

/**
 * One row for each setting in Preferences.DEFAULTS, of the type its default has: a switch for a
 * Boolean, a number field for an Integer, a text field for a String. Save stores them all and
 * restarts monitoring.
 */
public class Settings extends Base {

    /**
     * Holds one view per DEFAULTS key. The save handler casts each view by the type of its
     * default, so the types must match those chosen in onCreate.
     */
    private final Map<String, View> fields = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setupToolbar();

        LinearLayout list = findViewById(R.id.settings_list);
        // DEFAULTS is a LinkedHashMap, so the rows appear in the order the keys were put into it.
        for (Map.Entry<String, Object> entry : Preferences.DEFAULTS.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                SwitchCompat field = new SwitchCompat(this);
                field.setText(key);
                field.setChecked(preferences.getBoolean(key, (Boolean) value));
                list.addView(field);
                fields.put(key, field);
            } else {
                // The label stays visible even after the field has text and its hint is hidden.
                TextView label = new TextView(this);
                label.setText(key);
                list.addView(label);
                EditText field = new EditText(this);
                field.setHint(key);
                if (value instanceof Integer) {
                    // A plain number input type has no signed flag, so the keyboard offers only
                    // digits.
                    field.setInputType(InputType.TYPE_CLASS_NUMBER);
                    field.setText(String.valueOf(preferences.getInt(key, (Integer) value)));
                } else {
                    field.setText(preferences.getString(key, (String) value));
                }
                list.addView(field);
                fields.put(key, field);
            }
        }

        findViewById(R.id.save).setOnClickListener(v -> {
            // MODE is read before the edit so that restart can tell whether the mode changed.
            Preferences.Mode before = Preferences.Mode.values()[preferences.getInt("MODE", Preferences.DEFAULT_MODE.ordinal())];
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, Object> entry : Preferences.DEFAULTS.entrySet()) {
                String key = entry.getKey();
                View field = fields.get(key);
                if (entry.getValue() instanceof Boolean) {
                    editor.putBoolean(key, ((SwitchCompat) field).isChecked());
                } else if (entry.getValue() instanceof Integer) {
                    // A number that does not parse, such as an empty field, or a MODE or SYNC_MODE
                    // outside its enum, leaves the stored value as it is.
                    try {
                        // With two Mode values, "2" is outside and is not stored, while "1" stores
                        // TRACKER. SYNC_MODE accepts 0 to 2.
                        int number = Integer.parseInt(((EditText) field).getText().toString());
                        if (!(key.equals("MODE") && outside(number, Preferences.Mode.values()))
                                && !(key.equals("SYNC_MODE") && outside(number, Preferences.SyncMode.values()))) {
                            editor.putInt(key, number);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                } else {
                    // Text is stored exactly as typed, including an empty string.
                    editor.putString(key, ((EditText) field).getText().toString());
                }
            }
            // apply updates the in-memory preferences at once, so restart below already reads the
            // new MODE.
            editor.apply();
            Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
            Preferences.restart(this, before);
        });
    }

    /**
     * The result is true when the ordinal is not a valid index, for example 2 for an array of
     * length 2.
     */
    private static boolean outside(int ordinal, Object[] values) {
        return ordinal < 0 || ordinal >= values.length;
    }
}
