/*
 * Builds a form of labels and text editors inside a ViewGroup from a JSON array of field
 * descriptors, then writes values into it or reads them back out into a JSONObject. build clears
 * the group and adds an optional label and, for known types, an EditText that carries its own
 * descriptor as its tag. setUIValues and obtain find editors only through that tag, looking at
 * direct children whose tag is a JSONObject. Any descriptor or child that throws JSONException is
 * skipped without notice.
 */
package cs.ui.json;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cs.uilibrary.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUIBuilder
{
	private JSONUIBuilder()
	{
	}
	
	/**
	 * Matches each tagged child's "bindTo" key against values; children without a descriptor, or
	 * whose key is absent from values, keep their current content.
	 */
	public static void setUIValues(ViewGroup vg, JSONObject values)
	{
		for (int i = 0; i < vg.getChildCount(); i++)
		{
			try
			{
				View v = vg.getChildAt(i);
				
				if (v.getTag() instanceof JSONObject)
				{
					JSONObject elem = (JSONObject) v.getTag();
					
					if (elem.has("bindTo"))
					{
						String varName = elem.getString("bindTo");
						
						if (values.has(varName))
						{
							// CompoundButton extends TextView, so it has to be checked first
							if (v instanceof CompoundButton)
								((CompoundButton) v).setChecked(values.getBoolean(varName));
							else if (v instanceof TextView)
								((TextView) v).setText(values.getString(varName));
						}
					}
				}
			}
			catch (JSONException e)
			{
			}
		}
	}

	/**
	 * Every existing child of vg is removed first, so the form is rebuilt from scratch. values may
	 * be null, and then each editor shows only its "default" text.
	 */
	public static void build(JSONArray ui, JSONObject values, ViewGroup vg)
	{
		final Context context = vg.getContext();
		LinearLayout.LayoutParams params;
		
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		LinearLayout.LayoutParams pEditor = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Converts 8dp to pixels for the screen density; at density 2.0 the bottom margin is 16
		// px.
		int p = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		pEditor.bottomMargin = p;
		
		vg.removeAllViews();
		
		for (int i = 0; i < ui.length(); i++)
		{
			try
			{
				JSONObject elem = ui.getJSONObject(i);
				
				// The label is added before the type is checked, so a descriptor that has only
				// "title" yields a plain caption. Labels get no tag, so setUIValues and obtain
				// skip them.
				if (elem.has("title"))
				{
					TextView label = new TextView(context);

					label.setText(elem.getString("title"));
					vg.addView(label, params);
				}
				
				View editor = null;
				// A missing "type" means "string"; an unrecognised type leaves editor null, so no
				// editor is added.
				String type = "string", varName = null, value = null;
				
				if (elem.has("bindTo"))
					varName = elem.getString("bindTo");
				
				if (elem.has("default"))
					value = elem.getString("default");
				
				if (elem.has("type"))
					type = elem.getString("type");
				
				if ("string".equals(type))
				{
					EditText te = new EditText(context);
					te.setInputType(InputType.TYPE_CLASS_TEXT);
					
					// Only the "string" type reads "input"; an unknown value keeps plain text
					// input.
					if (elem.has("input"))
					{
						if ("number".equals(elem.getString("input")))
							te.setInputType(InputType.TYPE_CLASS_NUMBER);
						else if ("decimal".equals(elem.getString("input")))
							te.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						else if ("email".equals(elem.getString("input")))
							te.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						else if ("password".equals(elem.getString("input")))
							te.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						else if ("pin".equals(elem.getString("input")))
							te.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					}
					
					editor = te;
				}
				else if ("password".equals(type))
				{
					EditText te = new EditText(context);
					te.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					editor = te;
				}
				else if ("number".equals(type))
				{
					EditText te = new EditText(context);
					te.setInputType(InputType.TYPE_CLASS_NUMBER);
					te.setGravity(Gravity.END);
					editor = te;
				}
				else if ("decimal".equals(type))
				{
					EditText te = new EditText(context);
					te.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					te.setGravity(Gravity.END);
					editor = te;
				}
				
				if (editor != null)
				{
					// A bound value overrides "default". getString turns a stored number into
					// text, so 42 is shown as "42".
					if (values != null && varName != null && values.has(varName))
						value = values.getString(varName);
					
					if (editor instanceof TextView)
						((TextView) editor).setText(value);
					
					// The tag is the only link that setUIValues and obtain use to find this editor
					// and its rules.
					editor.setTag(elem);
					
					vg.addView(editor, pEditor);
				}
			}
			catch (JSONException e)
			{
			}
		}
	}

	/**
	 * Walks tagged children in order, adding each bound value to value, and returns false at the
	 * first failing field after focusing it. Fields checked before the failure have already been
	 * written into value.
	 */
	public static boolean obtain(ViewGroup vg, JSONObject value)
	{
		for (int i = 0; i < vg.getChildCount(); i++)
		{
			try
			{
				View v = vg.getChildAt(i);
				
				if (v.getTag() instanceof JSONObject)
				{
					JSONObject elem = (JSONObject) v.getTag();
					Object val = null;
					
					if (v instanceof TextView)
						val = ((TextView) v).getText().toString();
					
					// Emptiness is checked before "bindTo" is read, so a required field is
					// enforced even when it has no binding.
					if (elem.has("required") && elem.getBoolean("required"))
					{
						// Required check
						if (val == null || val.toString().isEmpty())
						{
							Toast.makeText(v.getContext(), v.getContext().getString(R.string.field_not_set), Toast.LENGTH_LONG).show();
							v.requestFocus();
							return false;
						}
					}

					String type = "string", varName = null;
					
					if (elem.has("type"))
						type = elem.getString("type");
					
					if (elem.has("bindTo"))
						varName = elem.getString("bindTo");
					
					if (varName != null)
					{
						// For example, "minLength": 4 with the text "abc" fails and shows
						// field_less formatted with 4.
						if ("string".equals(type) || "password".equals(type))
						{
							// Minimum and maximum length check
							if (elem.has("minLength") && val.toString().length() < elem.getInt("minLength"))
							{
								Toast.makeText(v.getContext(), v.getContext().getString(R.string.field_less, elem.getInt("minLength")), Toast.LENGTH_LONG).show();
								v.requestFocus();
								return false;
							}
							else if (elem.has("maxLength") && val.toString().length() > elem.getInt("maxLength"))
							{
								Toast.makeText(v.getContext(), v.getContext().getString(R.string.field_greater, elem.getInt("maxLength")), Toast.LENGTH_LONG).show();
								v.requestFocus();
								return false;
							}
							
							value.put(varName, val.toString());
						}
						else if ("number".equals(type))
						{
							try
							{
								// Empty text or "1.5" makes parsing fail; focus moves to the field
								// but no message is shown.
								value.put(varName, Long.parseLong(val.toString()));
							}
							catch (NumberFormatException e1)
							{
								v.requestFocus();
								return false;
							}
						}
						else if ("decimal".equals(type))
						{
							try
							{
								// Commas become dots so both decimal separators parse, e.g. "3,5"
								// becomes 3.5.
								value.put(varName, Double.parseDouble(val.toString().replace(",", ".")));
							}
							catch (NumberFormatException e1)
							{
								v.requestFocus();
								return false;
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
			}
		}
		
		return true;
	}
}
