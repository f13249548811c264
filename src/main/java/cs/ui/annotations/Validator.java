/*
 * Checks the text entered for a field. DEFAULT rejects blank text only when the field's BindTo
 * annotation sets required() to true. On failure it passes the context and a message to U.notify.
 */
package cs.ui.annotations;

import android.content.Context;

import cs.U;

import java.lang.reflect.Field;

public interface Validator {
    Validator DEFAULT = new Validator() {
        @Override
        public boolean isCorrect(String value, Field field, Context context, Object owner) {
            boolean req = false;

            if (field.isAnnotationPresent(BindTo.class)) {
                req = field.getAnnotation(BindTo.class).required();
            }

            boolean correct = true;
            if (req) {
                // A required field needs a non-null value, because trim is called on it.
                correct = !value.trim().isEmpty();
            }

            if (!correct) {
                U.notify(context, "Значение не указано!");
            }

            return correct;
        }
    };

    boolean isCorrect(String value, Field field, Context context, Object owner);
}
