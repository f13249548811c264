/*
 * Static helpers for building key-value pairs and showing simple Android alert dialogs. The
 * confirm overloads resolve a string resource when given one and fill in missing callbacks with
 * null, then delegate to the four-argument form, which builds the dialog. The notify overloads
 * show a message with a single OK button.
 */
package cs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cs.orm.KeyPair;
import cs.uilibrary.R;

/**
 * Набор утилит общих алгоритмов
 */

public class U {

	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static methods.
	 */
	private U() {
	}

	/**
	 * Создание пары "ключ-значение"
	 * Ключ - имя поля, значение - значение поля
	 * @param ks - имя поля
	 * @param obj - значение под ключом
	 */
	static public KeyPair pair(String ks, Object obj) {
		return new KeyPair(ks, obj);
	}

	//region Диалоги
	static public void confirm(Context ctx, int resID, Runnable onYes) {
		confirm(ctx, ctx.getString(resID), onYes, null);
	}

	static public void confirm(Context ctx, int resID, Runnable onYes, Runnable onNo) {
		confirm(ctx, ctx.getString(resID), onYes, onNo);
	}

	static public void confirm(Context ctx, String msg, Runnable onYes) {
		confirm(ctx, msg, onYes, null);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which code. A null onYes or
	 * onNo makes that button simply close the dialog.
	 */
	static public void confirm(Context ctx, String msg, final Runnable onYes, final Runnable onNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		DialogInterface.OnClickListener YESNO = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE && onYes != null ) {
					onYes.run();
				}
				if (which == DialogInterface.BUTTON_NEGATIVE && onNo != null ) {
					onNo.run();
				}
			}
		};
		// Yes and No come from this library's resources, while notify uses the platform's OK
		// string.
		builder.setPositiveButton(R.string.yes, YESNO);
		builder.setNegativeButton(R.string.no, YESNO);
		builder.show();
	}

	static public void notify(Context ctx, int msg) {
		notify(ctx, ctx.getString(msg));
	}

	static public void notify(Context ctx, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		// With a null listener, OK only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}

	static public void notify(Context ctx, String msg, final Runnable onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unlike confirm, onOk is run without a null check, so callers of this overload
				// pass a non-null Runnable.
				onOk.run();
			}
		});
		builder.show();
	}
	//endregion

}
