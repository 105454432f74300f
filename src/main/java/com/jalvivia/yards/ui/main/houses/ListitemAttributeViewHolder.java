/*
 * Binds one attribute of a form to one RecyclerView row and lets the user edit its value,
 * whichever of many kinds it is: boolean, text, quantity, decimal, photos, a picked list value,
 * date or geometry, file, web form, address, rightholders or status. createInstance inflates the
 * row once and wires a handler onto every kind's widgets, and setItem later binds an attribute and
 * its value. updateVisibility then shows only the widget group for that attribute's class, and
 * updateUI writes the value into it. mAttribute and mValue are the state every handler reads at
 * event time, so a recycled holder can be rebound without rewiring. Most edits, typed or returned
 * through a ListitemAttributeEditor.Simple callback, replace mValue and report it through
 * Listener.onValueChanged; address choices go straight to the editor instead, and photos are drawn
 * by a nested adapter that appends an add cell while fewer than eight exist.
 */
package com.jalvivia.yards.ui.main.houses;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvivia.yards.Main;
import com.jalvivia.yards.R;
import com.jalvivia.yards.adapter.StatusSpinnerAdapter;
import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.dto.attributes.AddressAttribute;
import com.jalvivia.yards.dto.attributes.FileAttribute;
import com.jalvivia.yards.dto.attributes.StatusItem;
import com.jalvivia.yards.dto.attributes.WebFormAttribute;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;
import com.jalvivia.yards.ui.common.GridWrapperView;
import com.jalvivia.yards.ui.utils.UiUtils;
import com.jalvivia.yards.ui.utils.UriUtils;
import com.jalvivia.yards.viewholder.AddressCursorAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* package */
class ListitemAttributeViewHolder extends RecyclerView.ViewHolder implements ListitemPhotoViewHolder.Listener {
	
	/**
	 * Used by onPhotoDetails to request a new photo; the handlers built in createInstance capture
	 * the editor parameter itself rather than reading this field.
	 */
	private ListitemAttributeEditor.Simple mEditor;
	/**
	 * Receives each value change; it is set in createInstance before any widget handler can fire.
	 */
	private Listener mListener;
	
	/**
	 * The bound attribute, null until setItem is first called. Its runtime class decides which
	 * widget group is visible and how mValue is cast; handlers that check it for null or for a
	 * class do nothing when it does not match.
	 */
	private AttributeType mAttribute;
	/**
	 * The current value, typed by the attribute as the casts in updateUI show: Boolean, String,
	 * Integer, Double, ValueItem, Long date, Geometry, List of ItemPicture, FileAttribute,
	 * WebFormAttribute, AddressAttribute, Map of RightholderDTO by Integer, or StatusItem.
	 */
	private Object mValue;
	
	/**
	 * Chooses the frame's background in updateShowError.
	 */
	private boolean mShowError;
	private View mViewFrame;
	private TextView mTextName;
	private AppCompatCheckBox mCheckBool;
	private View mViewText;
	private AppCompatAutoCompleteTextView mEditText;
	private ImageView mImageText;
	private AppCompatEditText mEditDecimal;
	private TextView mTextDecimalUnit;
	private View mViewQuantity;
	private View mButtonQuantityMinus;
	private EditText mEditQuantity;
	private View mButtonQuantityPlus;
	private GridWrapperView mRecyclerPhotosWrapper;
	/**
	 * Created with the holder so the photo grid in createInstance can attach it at once; it reads
	 * the outer holder's mAttribute and mValue on every call.
	 */
	private RecyclerPhotosAdapter mRecyclerPhotosAdapter = new RecyclerPhotosAdapter();
	private View mViewMultivalue;
	private TextView mTextMultivalue;
	private ImageView mImageMultivalue;
	private AppCompatImageButton mHintButton;
	private AppCompatTextView mHintText;
	/**
	 * Built once per holder around the layout_hint view and reused; the hint button toggles it
	 * open and closed.
	 */
	private PopupWindow mHintPopup;
	
	private View mViewFile;
	private TextView mTextFile;
	private ImageView mButtonUnselectFile;

	private ImageView mButtonWebForm;
	private TextView mTextWebForm;
	private View mViewWebForm;

	private View mViewAddress;
	private SearchView mAddressSearchView;
	private AppCompatTextView mFiasText;

	private View mViewRightholder;
	private CardView mButtonRightholder;
	private TextView mTextRightholder;

	private AppCompatSpinner mStatusSpinner;
	private View mViewStatus;
	/**
	 * Cached spinner adapter for the bound status attribute; setItem clears it when a different
	 * attribute instance is bound, so the next bind rebuilds it from that attribute's status
	 * items.
	 */
	private StatusSpinnerAdapter mStatusAdapter;

	/**
	 * How the owner learns of edits; newValue is the same object the holder now keeps in mValue.
	 */
	public interface Listener {
		void onValueChanged(AttributeType attribute, Object newValue);
	}
	
	/**
	 * Private so that holders come only from createInstance, which fills every view field before
	 * the holder is returned.
	 */
	private ListitemAttributeViewHolder(@NonNull View itemView) {
		super(itemView);
	}

	/**
	 * Inflates listitem_attribute without attaching it, because RecyclerView attaches rows itself,
	 * then looks up each widget once and wires its handler. The handlers read
	 * viewHolder.mAttribute and viewHolder.mValue when the event happens instead of capturing
	 * them, which is what lets setItem rebind the same holder to other attributes; listener and
	 * editor are captured as final parameters.
	 */
	@NonNull
	public static ListitemAttributeViewHolder createInstance(@NonNull final ViewGroup parent,
	                                                         final Listener listener,
	                                                         final ListitemAttributeEditor.Simple editor) {
		final Context context = parent.getContext();
		final View itemView = LayoutInflater.from(context).inflate(R.layout.listitem_attribute, parent, false);
		final ListitemAttributeViewHolder viewHolder = new ListitemAttributeViewHolder(itemView);
		viewHolder.mEditor = editor;
		viewHolder.mListener = listener;
		viewHolder.mViewFrame = itemView.findViewById(R.id.viewFrame);
		viewHolder.mHintButton = (AppCompatImageButton) itemView.findViewById(R.id.hintButton);
		// Inflated with no parent because the PopupWindow hosts this view, not the row.
		View hintLayout = LayoutInflater.from(itemView.getContext()).inflate(R.layout.layout_hint, null);
		viewHolder.mHintText = (AppCompatTextView) hintLayout.findViewById(R.id.hintText);
		viewHolder.mHintPopup = new PopupWindow(hintLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		viewHolder.mHintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no bound attribute or no help text the click is ignored, so the popup never
				// opens empty.
				AttributeType attribute = viewHolder.mAttribute;
				if (attribute == null) {
					return;
				}
				String hint = attribute.getHelpText();
				if (hint == null) {
					return;
				}
				// A second click closes the open popup; otherwise the text is set before showing
				// so the WRAP_CONTENT popup is sized for the new hint.
				if (viewHolder.mHintPopup.isShowing()) {
					viewHolder.mHintPopup.dismiss();
				} else {
					viewHolder.mHintText.setText(hint);
					viewHolder.mHintPopup.showAsDropDown(viewHolder.mHintButton);
				}
			}
		});
		viewHolder.mTextName = (TextView) itemView.findViewById(R.id.textName);
		viewHolder.mCheckBool = (AppCompatCheckBox) itemView.findViewById(R.id.checkBool);
		// setChecked in updateUI also fires this listener; comparing with mValue means a rebind to
		// the same state reports nothing. For example, with mValue true, updateUI checking the box
		// yields true, equal to mValue, so no call is made.
		viewHolder.mCheckBool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (viewHolder.mAttribute instanceof Attribute.Bool) {
					Boolean value = isChecked;
					if (!value.equals(viewHolder.mValue)) {
						viewHolder.mValue = value;
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
						// Refreshing here sets the box to the state it already has, which the
						// equality check above turns into a no-op.
						viewHolder.updateUI();
					}
				}
			}
		});
		viewHolder.mViewText = itemView.findViewById(R.id.viewText);
		viewHolder.mEditText = (AppCompatAutoCompleteTextView) itemView.findViewById(R.id.editText);
		// setText in updateUI also fires this watcher, and the equality check keeps a rebind with
		// the same string from being reported. The watcher does not call updateUI, since the field
		// already shows the text and setText would re-enter it.
		viewHolder.mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Only a Text attribute stores typed text, so text written while another kind is
				// bound never lands in mValue.
				if (viewHolder.mAttribute instanceof Attribute.Text) {
					String value = s.toString();
					if (!value.equals(viewHolder.mValue)) {
						viewHolder.mValue = value;
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
					}
				}
			}
		});
		viewHolder.mImageText = (ImageView) itemView.findViewById(R.id.imageText);
		// The image beside the text field is shown only when the attribute has suggestion items,
		// as set in setItem. The chosen text is stored and reported, and updateUI writes it into
		// the field; the watcher then sees a value equal to mValue and does not report it twice.
		viewHolder.mImageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editor.editorSelectText((Attribute.Text) viewHolder.mAttribute, (String) viewHolder.mValue, new ListitemAttributeEditor.SelectTextCallback() {
					@Override
					public void onResult(String text) {
						viewHolder.mValue = text;
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
						viewHolder.updateUI();
					}
				});
			}
		});
		viewHolder.mEditDecimal = (AppCompatEditText) itemView.findViewById(R.id.editDecimal);
		// Text that Double.parseDouble rejects, such as an empty field, a lone minus sign or a
		// comma decimal like 1,5, is dropped by the catch and mValue keeps its last parsed number.
		viewHolder.mEditDecimal.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				try {
					Double value = Double.parseDouble(s.toString());
					// updateUI writes two decimals, so 3.0 becomes 3.00, which parses back to 3.0,
					// equals mValue and is not reported again.
					if (!value.equals(viewHolder.mValue)) {
						viewHolder.mValue = value;
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
					}
				} catch (Exception ignore) { }
			}
		});
		viewHolder.mTextDecimalUnit = (TextView) itemView.findViewById(R.id.textDecimalUnit);
		viewHolder.mViewQuantity = itemView.findViewById(R.id.viewQuantity);
		viewHolder.mButtonQuantityMinus = itemView.findViewById(R.id.buttonQuantityMinus);
		// A null quantity counts as 0 and the result is held at 0 or above: 5 becomes 4 and is
		// reported, while 0 becomes -1, is reset to 0, equals the old value and changes nothing.
		viewHolder.mButtonQuantityMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer value = (Integer) viewHolder.mValue;
				if (value == null) {
					value = 0;
				}
				--value;
				if (value < 0) {
					value = 0;
				}
				if (!value.equals(viewHolder.mValue)) {
					viewHolder.mValue = value;
					listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
					viewHolder.updateUI();
				}
			}
		});
		viewHolder.mEditQuantity = (EditText) itemView.findViewById(R.id.editQuantity);
		// Text that Integer.parseInt rejects, such as an empty field or a number beyond int range,
		// is ignored; as with the other text watchers the field is not rewritten here.
		viewHolder.mEditQuantity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				try {
					Integer value = Integer.parseInt(s.toString());
					if (!value.equals(viewHolder.mValue)) {
						viewHolder.mValue = value;
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
					}
				} catch (Exception ignore) { }
			}
		});
		viewHolder.mButtonQuantityPlus = itemView.findViewById(R.id.buttonQuantityPlus);
		viewHolder.mButtonQuantityPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null quantity counts as 0, so the first press gives 1. At 2147483647 the
				// increment wraps to -2147483648, which the check below resets to 0.
				Integer value = (Integer) viewHolder.mValue;
				if (value == null) {
					value = 0;
				}
				++value;
				if (value < 0) { // Overflow
					value = 0;
				}
				if (!value.equals(viewHolder.mValue)) {
					viewHolder.mValue = value;
					listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
					viewHolder.updateUI();
				}
			}
		});
		RecyclerView recyclerPhotos = (RecyclerView) itemView.findViewById(R.id.recyclerPhotos);
		// The grid starts with one span; the wrapper is given the photo size as its column width
		// and reports column counts through the listener, which updates the span count to match.
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
		viewHolder.mRecyclerPhotosWrapper = (GridWrapperView) itemView.findViewById(R.id.recyclerPhotosWrapper);
		viewHolder.mRecyclerPhotosWrapper.setColumnWidth(context.getResources().getDimensionPixelSize(R.dimen.photoSize));
		viewHolder.mRecyclerPhotosWrapper.setOnColumnCountChangeListener(new GridWrapperView.OnColumnCountChangeListener() {
			@Override
			public void onColumnCountChanged(int columnCount) {
				gridLayoutManager.setSpanCount(columnCount);
			}
		});
		recyclerPhotos.setAdapter(viewHolder.mRecyclerPhotosAdapter);
		recyclerPhotos.setLayoutManager(gridLayoutManager);
		viewHolder.mViewMultivalue = itemView.findViewById(R.id.viewMultivalue);
		// This row is shown for every attribute class that updateVisibility does not match
		// earlier. A click opens the editor's picker for ValueList, Date, Point, Polygon or
		// Polyline with the current value, and each callback stores the result, reports it and
		// refreshes the label; other classes ignore the click.
		viewHolder.mViewMultivalue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewHolder.mAttribute instanceof Attribute.ValueList) {
					editor.editorSelectValue((Attribute.ValueList) viewHolder.mAttribute, (AttributeType.ValueItem) viewHolder.mValue, new ListitemAttributeEditor.SelectValueCallback() {
						@Override
						public void onResult(AttributeType.ValueItem result) {
							viewHolder.mValue = result;
							listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
							viewHolder.updateUI();
						}
					});
					
				} else if (viewHolder.mAttribute instanceof Attribute.Date) {
					editor.editorEditDate((Attribute.Date) viewHolder.mAttribute, (Long) viewHolder.mValue, new ListitemAttributeEditor.EditDateCallback() {
						@Override
						public void onResult(Long result) {
							viewHolder.mValue = result;
							listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
							viewHolder.updateUI();
						}
					});
				} else if (viewHolder.mAttribute instanceof Attribute.Point) {
					editor.editorEditPoint((Attribute.Point) viewHolder.mAttribute, (Geometry) viewHolder.mValue, new ListitemAttributeEditor.EditPointCallback() {
						@Override
						public void onResult(Geometry result) {
							viewHolder.mValue = result;
							listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
							viewHolder.updateUI();
						}
					});
				} else if (viewHolder.mAttribute instanceof Attribute.Polygon) {
					editor.editorEditPolygon((Attribute.Polygon) viewHolder.mAttribute, (Geometry) viewHolder.mValue, new ListitemAttributeEditor.EditPolygonCallback() {
						@Override
						public void onResult(Geometry result) {
							viewHolder.mValue = result;
							listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
							viewHolder.updateUI();
						}
					});
				} else if (viewHolder.mAttribute instanceof Attribute.Polyline) {
					editor.editorEditPolyline((Attribute.Polyline) viewHolder.mAttribute, (Geometry) viewHolder.mValue, new ListitemAttributeEditor.EditPolylineCallback() {
						@Override
						public void onResult(Geometry result) {
							viewHolder.mValue = result;
							listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
							viewHolder.updateUI();
						}
					});
				}
			}
		});
		viewHolder.mTextMultivalue = (TextView) itemView.findViewById(R.id.textMultivalue);
		viewHolder.mImageMultivalue = (ImageView) itemView.findViewById(R.id.imageMultivalue);
		viewHolder.mViewFile = itemView.findViewById(R.id.viewFile);
		viewHolder.mTextFile = (TextView) itemView.findViewById(R.id.textFile);
		viewHolder.mButtonUnselectFile = (ImageView) itemView.findViewById(R.id.buttonFileUnselect);
		// The current FileAttribute goes to the editor as its JSON string, or null when there is
		// none, and the returned string is wrapped in a new FileAttribute.
		viewHolder.mTextFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				editor.editorEditFile((Attribute.FileT) viewHolder.mAttribute, viewHolder.mValue != null ? ((FileAttribute) viewHolder.mValue).toJsonString() : null, new ListitemAttributeEditor.EditFileCallback() {
					@Override
					public void onResult(String result) {
						viewHolder.mValue = new FileAttribute(result);
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
						viewHolder.updateUI();
					}
				});
			}
		});

		viewHolder.mViewWebForm = itemView.findViewById(R.id.viewWebForm);
		viewHolder.mTextWebForm = (TextView) itemView.findViewById(R.id.textWebForm);
		viewHolder.mButtonWebForm = (ImageView) itemView.findViewById(R.id.buttonWebForm);
		// createWebForm returns null unless mValue is a WebFormAttribute, in which case the click
		// shows nothing.
		viewHolder.mButtonWebForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (viewHolder.mAttribute instanceof Attribute.WebFormT) {
					Dialog dialog = viewHolder.createWebForm((Attribute.WebFormT) viewHolder.mAttribute);
					if (dialog != null) {
						dialog.show();
					}
				}
			}
		});
		viewHolder.mViewAddress = itemView.findViewById(R.id.viewAddress);
		viewHolder.mAddressSearchView = (SearchView) itemView.findViewById(R.id.addressSearchView);
		// The cursors this adapter supplies are read below by column: 1 is the display text, 2 the
		// fias code and 3 an integer level.
		viewHolder.mAddressSearchView.setSuggestionsAdapter(new AddressCursorAdapter(itemView.getContext()));
		viewHolder.mFiasText = (AppCompatTextView) itemView.findViewById(R.id.fiasText);
		// A suggestion is accepted only when it has a fias code and a level of at least 8. The
		// query is then filled without submitting, the code shown, focus dropped and both passed
		// to editor.editorEditAddress; this handler does not change mValue or call the listener.
		// Returning true marks the event as handled, so the SearchView does not apply the
		// suggestion itself.
		viewHolder.mAddressSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				Cursor cursor = (Cursor)viewHolder.mAddressSearchView.getSuggestionsAdapter().getItem(position);
				String result = cursor.getString(1);
				String fias = cursor.getString(2);
				int aolevel = cursor.getInt(3);
				if (fias != null && aolevel >= 8) {
					viewHolder.mAddressSearchView.setQuery(result, false);
					viewHolder.mFiasText.setText(fias);
					viewHolder.mAddressSearchView.clearFocus();
					editor.editorEditAddress((Attribute.AddressFieldT) viewHolder.mAttribute, result, fias);
				}
				else {
					new AlertDialog.Builder(itemView.getContext())
							.setTitle(R.string.dialog_error_title)
							.setMessage(R.string.warning_fias_not_found)
							.setNeutralButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
				return true;
			}

			// Same rule and effects as onSuggestionSelect, for a tap on a suggestion.
			@Override
			public boolean onSuggestionClick(int position) {
				Cursor cursor = (Cursor)viewHolder.mAddressSearchView.getSuggestionsAdapter().getItem(position);
				String result = cursor.getString(1);
				String fias = cursor.getString(2);
				int aolevel = cursor.getInt(3);
				if (fias != null && aolevel >= 8) {
					viewHolder.mAddressSearchView.setQuery(result, false);
					viewHolder.mFiasText.setText(fias);
					viewHolder.mAddressSearchView.clearFocus();
					editor.editorEditAddress((Attribute.AddressFieldT) viewHolder.mAttribute, result, fias);
				}
				else {
					new AlertDialog.Builder(itemView.getContext())
							.setTitle(R.string.dialog_error_title)
							.setMessage(R.string.warning_fias_not_found)
							.setNeutralButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
				return true;
			}
		});
		viewHolder.mViewRightholder = itemView.findViewById(R.id.viewRightholder);
		viewHolder.mButtonRightholder = (CardView) itemView.findViewById(R.id.buttonRightholdersInformation);
		viewHolder.mTextRightholder = (TextView) itemView.findViewById(R.id.buttonRightholdersInformationLabel);
		// The current map of rightholders goes to the editor, and the map it returns replaces
		// mValue whole before being reported.
		viewHolder.mButtonRightholder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Attribute.RightholderAttributeT attr = (Attribute.RightholderAttributeT)viewHolder.mAttribute;
				Map<Integer, RightholderDTO> value = (Map<Integer, RightholderDTO>) viewHolder.mValue;
				editor.editorEditRightholders(attr, value, new ListitemAttributeEditor.EditRightholderCallback() {
					@Override
					public void onResult(Map<Integer, RightholderDTO> newValue) {
						viewHolder.mValue = newValue;
						listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
						viewHolder.updateUI();
					}
				});
			}
		});
		viewHolder.mViewStatus = itemView.findViewById(R.id.viewStatus);
		viewHolder.mStatusSpinner = (AppCompatSpinner) itemView.findViewById(R.id.spinnerStatus);
		// Maps the spinner position to the bound attribute's status item, reports it and
		// refreshes. A position outside the list, or a null item, returns before anything changes;
		// setSelection calls in setItem and updateUI also land here.
		viewHolder.mStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Attribute.StatusItemT attr = (Attribute.StatusItemT) viewHolder.mAttribute;
				if (attr == null) {
					return;
				}
				List<StatusItem> values = attr.getStatusItems();
				StatusItem item = null;
				if (position >= 0 && position < values.size()) {
					item = values.get(position);
				}
				if (item == null){
					return;
				}
				viewHolder.mValue = item;
				listener.onValueChanged(viewHolder.mAttribute, viewHolder.mValue);
				viewHolder.updateUI();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		return viewHolder;
	}

	interface  JsExtractorInterface {
		@JavascriptInterface
		public void extract(String html);
	}

	private Dialog createWebForm(Attribute.WebFormT attr) {
		// Builds a full-screen web form from the HTML held in mValue. A null or non-form value
		// produces no dialog.
		if (mValue == null || !(mValue instanceof WebFormAttribute)) {
			return null;
		}

		View layout = LayoutInflater
				.from(itemView.getContext())
				.inflate(R.layout.dialog_web_form, null);

		// Only this WebView from the inflated layout is used; it becomes the dialog's whole
		// content below.
		WebView webForm = (WebView) layout.findViewById(R.id.web_form);
		webForm.getSettings().setJavaScriptEnabled(true);
		webForm.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// The value's JSON string is loaded as the page's HTML, encoded as UTF-8.
		webForm.loadData(((WebFormAttribute) mValue).toJsonString(), "text/html", "UTF-8");
		// The WebView calls interface methods on its own background thread, so the new value is
		// posted to itemView and set and reported on the UI thread.
		webForm.addJavascriptInterface(new JsExtractorInterface() {
			@JavascriptInterface
			@Override
			public void extract(final String html) {
				Log.d("JsExtractorInterface", "called, form source is:\n" + html);
				itemView.post(new Runnable() {
					@Override
					public void run() {
						mValue = new WebFormAttribute(html);
						mListener.onValueChanged(mAttribute, mValue);
					}
				});
			}
		}, "JsExtractorInterface");
		// Once each page finishes loading, this script reads the html element's inner HTML, wraps
		// it in html tags and passes it to extract, so the stored form is the page as it stood
		// when loading ended.
		webForm.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				view.loadUrl("javascript:window.JsExtractorInterface.extract('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');");
			}
		});

		// The dialog fills the screen with a translucent, title-less theme; back cancels it, but a
		// touch outside does not.
		final Dialog dialog = new Dialog(itemView.getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(webForm);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Clears the blur-behind flag so the window behind the form is not blurred.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);
		return dialog;
	}

	/**
	 * Binds an attribute and its value and redraws the row. The name shows the title plus " *"
	 * when mandatory, so a mandatory "Area" reads "Area *". updateVisibility has to run before
	 * updateUI so the right group is visible when its value is written.
	 */
	public void setItem(@NonNull AttributeType attribute, Object value) {
		// Compares references: rebinding the same attribute instance keeps the cached status
		// adapter, while any other instance forces a rebuild.
		if (attribute != mAttribute) {
			mStatusAdapter = null;
		}
		mAttribute = attribute;
		mValue = value;
		StringBuilder name = new StringBuilder();
		if (mAttribute.getTitle() != null) {
			name.append(mAttribute.getTitle());
		}
		if (mAttribute.getMandatory()) {
			name.append(" *");
		}
		mTextName.setText(name.toString());
		if (mAttribute instanceof Attribute.Text) {
			// Suggestion items become an autocomplete list of their texts plus the picker image;
			// without items both are cleared so a recycled holder keeps nothing from its previous
			// attribute.
			if (mAttribute.getItems() != null && mAttribute.getItems().size() > 0) {
				List<String> list = new ArrayList<>();
				for (AttributeType.ValueItem item : ((Attribute.Text) mAttribute).getItems()) {
					list.add(item.getText());
				}
				mEditText.setAdapter(new ArrayAdapter<>(Main.getAppContext(), R.layout.singleline_item, list));
				mImageText.setVisibility(View.VISIBLE);
			} else {
				mEditText.setAdapter(null);
				mImageText.setVisibility(View.GONE);
			}
		}
		// A missing boolean defaults to false and is reported so the owner stores it too; this
		// must happen before updateUI, which casts mValue to Boolean for setChecked.
		if (mAttribute instanceof Attribute.Bool && value == null) {
			mValue = false;
			if (mListener != null) {
				mListener.onValueChanged(attribute, false);
			}
		}
		// Runs only when no status was given, so item is null and the first loop pass selects
		// position 0; an empty status list leaves the selection as it was.
		if (mAttribute instanceof Attribute.StatusItemT && value == null) {
			try {
				Log.i("ListitemAttribute", "mAttribute instanceof Attribute.StatusItemT;\nvalue = " + mValue);
				StatusItem item = (StatusItem) mValue;
				// The status adapter is built from the bound StatusItemT and rebuilt when a
				// different attribute is bound to this holder.
				if (mStatusAdapter == null) {
					mStatusAdapter = new StatusSpinnerAdapter(itemView.getContext(), mAttribute.getStatusItems());
					mStatusSpinner.setAdapter(mStatusAdapter);
				}
				for (int i = 0; i < mAttribute.getStatusItems().size(); i++) {
					if (item == null) {
						mStatusSpinner.setSelection(0);
						break;
					}
					if (item.getId().equals(((Attribute.StatusItemT) mAttribute).getStatusItems().get(i).getId())) {
						mStatusSpinner.setSelection(i);
						break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		updateVisibility();
		updateUI();
	}
	
	@Override
	public void onPhotoDetails(ItemPicture photo) {
		// A null photo comes from the trailing add cell; a non-null photo asks for nothing here.
		if (photo == null) { // Add new photo
			Log.d("ListitemAttribute", "Request from: " + mAttribute.getFieldName() + "; attribute is photo? " + (mAttribute instanceof Attribute.Photo ? "yes" : "no"));
			if (mAttribute instanceof Attribute.Photo) {
				mEditor.editorGetPhoto((Attribute.Photo) mAttribute, new ListitemAttributeEditor.GetPhotoCallback() {
					@Override
					public void onResult(ItemPicture itemPicture) {
						Log.d("ListitemAttribute", "Result to: " + mAttribute.getFieldName());
						((List<ItemPicture>)mValue).add(itemPicture);
						// The new photo is now the last element, at index size() minus one. At
						// eight photos it takes the add cell's place instead of adding a cell.
						int size = ((List<ItemPicture>)mValue).size();
						if (size == 8) {
							mRecyclerPhotosAdapter.notifyItemChanged(size - 1);
						} else {
							// For example, going from two photos to three inserts at index 2, and
							// getItemCount grows from 3 to 4 with the add cell still last.
							mRecyclerPhotosAdapter.notifyItemInserted(size - 1);
						}
						mListener.onValueChanged(mAttribute, mValue);
					}
				});
			}
		}
	}
	
	@Override
	public void onPhotoDelete(ItemPicture photo) {
		// Any value that is not a List leaves the row unchanged and reports nothing.
		if (mValue == null || !(mValue instanceof List)) {
			return;
		}
		// The iterator allows removal while scanning, and index tracks the position to notify.
		// Photos match by id, only the first match is removed, and a local photo's file is deleted
		// from storage before removal.
		Iterator<ItemPicture> iterator = ((List<ItemPicture>)mValue).iterator();
		int index = -1;
		boolean removed = false;
		while (iterator.hasNext()) {
			++index;
			ItemPicture p = iterator.next();
			if (p.getId().equals(photo.getId())) {
				if (p.isLocal()) {
					File file = new File(p.getFilePath());
					file.delete();
				}
				iterator.remove();
				removed = true;
				break;
			}
		}
		// Only a matched photo is reported as removed. Going from eight photos to seven brings
		// back the trailing add cell.
		if (removed) {
			mRecyclerPhotosAdapter.notifyItemRemoved(index);
			// With eight photos the grid has eight cells and no add cell; after one removal seven
			// remain, and inserting at 7 restores the count of eight that getItemCount now
			// returns.
			if (((List<ItemPicture>)mValue).size() == 7) {
				mRecyclerPhotosAdapter.notifyItemInserted(7);
			}
		}
		// The listener is called whether or not a photo matched.
		mListener.onValueChanged(mAttribute, mValue);
	}
	
	/**
	 * Each branch shows exactly one group and hides the rest; the first matching class in the
	 * chain wins. The web form row is toggled on its own line first, so the WebFormT branch hides
	 * every other group and leaves only that row.
	 */
	private void updateVisibility() {
		if (mAttribute == null) {
			return;
		}
		mViewWebForm.setVisibility(mAttribute instanceof Attribute.WebFormT ? View.VISIBLE : View.GONE);
		if (mAttribute instanceof Attribute.Bool) {
			mCheckBool.setVisibility(View.VISIBLE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.Text) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.VISIBLE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.Quantity) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.VISIBLE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.Decimal) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.VISIBLE);
			mTextDecimalUnit.setVisibility(View.VISIBLE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.Photo) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.VISIBLE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.FileT) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.VISIBLE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.AddressFieldT) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.VISIBLE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.RightholderAttributeT) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.VISIBLE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.WebFormT) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
		} else if (mAttribute instanceof Attribute.StatusItemT) {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.GONE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.VISIBLE);
		} else {
			mCheckBool.setVisibility(View.GONE);
			mViewText.setVisibility(View.GONE);
			mEditDecimal.setVisibility(View.GONE);
			mTextDecimalUnit.setVisibility(View.GONE);
			mViewQuantity.setVisibility(View.GONE);
			mRecyclerPhotosWrapper.setVisibility(View.GONE);
			mViewMultivalue.setVisibility(View.VISIBLE);
			mViewFile.setVisibility(View.GONE);
			mViewAddress.setVisibility(View.GONE);
			mViewRightholder.setVisibility(View.GONE);
			mViewStatus.setVisibility(View.GONE);
			// Only the fallback branch uses the multivalue row, so only it needs the matching
			// icon.
			updateMultivalueImage();
		}
	}
	
	/**
	 * Picks the icon for the multivalue row: expand for ValueList, calendar for Date, and the
	 * location icon for every other class that reaches it, such as Point, Polygon or Polyline.
	 */
	private void updateMultivalueImage() {
		if (mAttribute == null) {
			return;
		}
		if (mAttribute instanceof Attribute.ValueList) {
			mImageMultivalue.setImageResource(R.drawable.item_expand);
		} else if (mAttribute instanceof Attribute.Date) {
			mImageMultivalue.setImageResource(R.drawable.item_calendar);
		} else {
			mImageMultivalue.setImageResource(R.drawable.item_location);
		}
	}
	
	/**
	 * The Locale.US formats below keep a dot decimal separator and ASCII digits, which
	 * Double.parseDouble and Integer.parseInt in the watchers read back.
	 */
	@SuppressLint("DefaultLocale")
	private void updateUI() {
		if (mAttribute == null) {
			return;
		}
		if (mAttribute instanceof Attribute.Bool) {
			mCheckBool.setChecked((Boolean) mValue);
		} else if (mAttribute instanceof Attribute.Text && (mValue instanceof String || mValue == null)) {
			mEditText.setText(mValue != null ? (String) mValue : "");
		} else if (mAttribute instanceof Attribute.ValueList && (mValue instanceof AttributeType.ValueItem || mValue == null)) {
			mTextMultivalue.setText(mValue != null ? ((AttributeType.ValueItem) mValue).getText() : "");
		} else if (mAttribute instanceof Attribute.Quantity && (mValue instanceof Integer || mValue == null)) {
			// For example, 12 is written as "12".
			mEditQuantity.setText(String.format(Locale.US, "%d", (Integer) mValue));
		} else if (mAttribute instanceof Attribute.Decimal && (mValue instanceof Double || mValue == null)) {
			// Two decimal places, so 2.5 is shown as 2.50 next to the attribute's unit.
			mEditDecimal.setText(String.format(Locale.US, "%.02f", (Double) mValue));
			mTextDecimalUnit.setText(mAttribute.getUnit());
		} else if (mAttribute instanceof Attribute.Date && (mValue instanceof Long || mValue == null)) {
			mTextMultivalue.setText(mValue != null ? UiUtils.getDateAsString((Long)mValue) : "");
		} else if (mAttribute instanceof Attribute.Photo) {
			mRecyclerPhotosAdapter.notifyDataSetChanged();
		} else if (mAttribute instanceof Attribute.Point && (mValue instanceof Geometry || mValue == null)) {
			// Only the geometry's first point is shown.
			mTextMultivalue.setText(mValue != null ? UiUtils.getLocationAsString(((Geometry) mValue).getPoints().get(0)) : "");
		} else if (mAttribute instanceof Attribute.Polygon && (mValue instanceof Geometry || mValue == null)) {
			// The geometry's square and, below, its length are put into string resources as format
			// arguments.
			mTextMultivalue.setText(mValue != null ? Main.getAppContext().getResources().getString(R.string.all_line_square, ((Geometry) mValue).getSquare()) : "");
		} else if (mAttribute instanceof Attribute.Polyline && (mValue instanceof Geometry || mValue == null)) {
			mTextMultivalue.setText(mValue != null ? Main.getAppContext().getResources().getString(R.string.all_line_length, ((Geometry) mValue).getLength()) : "");
		} else if (mAttribute instanceof Attribute.FileT && (mValue instanceof FileAttribute || mValue == null)) {
			// The file name comes from the FileAttribute's JSON string through
			// UriUtils.getFileName; with no file the fixed "none" text is shown.
			mTextFile.setText (mValue != null ?
					String.format(Main.getAppContext().getResources().getString(R.string.all_file_text),
                            UriUtils.getFileName(((FileAttribute) mValue).toJsonString())) :
					Main.getAppContext().getResources().getString(R.string.all_file_text_none));
		} else if (mAttribute instanceof Attribute.WebFormT && (mValue instanceof WebFormAttribute || mValue == null)) {
			// Nothing to display for web forms
		} else if (mAttribute instanceof Attribute.AddressFieldT && (mValue instanceof AddressAttribute || mValue == null)) {
			try {
				// A null address clears the search view and the code.
				AddressAttribute attr = (AddressAttribute)mValue;
				// Expands the search view so its query field is visible, then drops focus so
				// binding does not raise the keyboard; setQuery with false does not submit.
				mAddressSearchView.onActionViewExpanded();
				mAddressSearchView.clearFocus();
				mAddressSearchView.setQuery(attr != null ? attr.getText() : "", false);
				mFiasText.setText(attr != null ? attr.getFias() : "");
			} catch (Throwable t) {
			}
		} else if (mAttribute instanceof Attribute.RightholderAttributeT && (mValue instanceof Map || mValue == null)) {
			try {
				Log.i("ListitemAttribute", "mAttribute instanceof Attribute.RightholderAttributeT;\nvalue = " + mValue);
				Map<Integer, RightholderDTO> attr = (Map<Integer, RightholderDTO>) mValue;
				// An empty map shows the add label; otherwise the edit label with the count, so
				// three rightholders format the edit string with 3.
				mTextRightholder.setText(attr.size() == 0 ?
						mViewRightholder.getResources().getString(R.string.action_rightholders_add) :
						String.format(mViewRightholder.getResources().getString(R.string.action_rightholders_edit), attr.size()));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else if (mAttribute instanceof Attribute.StatusItemT && (mValue instanceof StatusItem || mValue == null)) {
			try {
				Log.i("ListitemAttribute", "mAttribute instanceof Attribute.StatusItemT;\nvalue = " + mValue);
				StatusItem item = (StatusItem)mValue;
				// Builds the adapter if setItem did not, then selects the status whose id matches
				// the current item; with no match the selection stays as it was.
				if (mStatusAdapter == null) {
					mStatusAdapter = new StatusSpinnerAdapter(itemView.getContext(), mAttribute.getStatusItems());
					mStatusSpinner.setAdapter(mStatusAdapter);
				}
				for(int i = 0; i < mAttribute.getStatusItems().size(); i++) {
					if (item.getId().equals(((Attribute.StatusItemT) mAttribute).getStatusItems().get(i).getId())) {
						mStatusSpinner.setSelection(i);
						break;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		Log.i("ListitemAttribute", "mAttribute class: " + (mAttribute == null ? "null" : mAttribute.getFieldName() + "; " + mAttribute.getClass().getSimpleName()));
	}
	
	/**
	 * Called by the owner to mark the row as invalid or not; the background changes at once.
	 */
	void setShowError(boolean showError) {
		mShowError = showError;
		updateShowError();
	}
	
	private void updateShowError() {
		if (mShowError) {
			mViewFrame.setBackgroundResource(R.drawable.bg_error_error);
		} else {
			mViewFrame.setBackgroundResource(R.drawable.bg_error_default);
		}
	}
	
	/**
	 * Lists the photos in mValue followed by an add cell while there are fewer than eight. Cell
	 * holders send their events to the outer holder's onPhotoDetails and onPhotoDelete.
	 */
	private class RecyclerPhotosAdapter extends RecyclerView.Adapter<ListitemPhotoViewHolder> {
		
		@NonNull
		@Override
		public ListitemPhotoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			return ListitemPhotoViewHolder.createInstance(parent, ListitemAttributeViewHolder.this);
		}
		
		@Override
		public void onBindViewHolder(@NonNull ListitemPhotoViewHolder holder, int position) {
			if (mAttribute instanceof Attribute.Photo) {
				List<ItemPicture> items = (List<ItemPicture>) mValue;
				// A position past the last photo is the add cell, which is bound with null.
				holder.setItem(position < items.size() ? items.get(position) : null);
			}
		}
		
		@Override
		public int getItemCount() {
			// Non-photo attributes have no cells, so the hidden grid binds nothing. Three photos
			// give four cells; eight photos give eight, with no add cell.
			if (mAttribute instanceof Attribute.Photo) {
				int photoCount = ((List<ItemPicture>)mValue).size();
				if (photoCount < 8) {
					// 8 + 1 add button
					++photoCount;
				}
				return photoCount;
			}
			return 0;
		}
	}
}
