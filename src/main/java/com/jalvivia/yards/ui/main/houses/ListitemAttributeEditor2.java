/*
 * Declares the requests that an attribute editor sends to its host to pick or edit one attribute
 * value, with one method per attribute kind and a one-method callback type per kind that carries
 * the chosen value back. Each request passes the current value so the host can start from it, and
 * the host answers through the callback rather than through a return value. The nested Simple
 * variant has the same requests without the yard item.
 */
package com.jalvivia.yards.ui.main.houses;

import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYard;

// Callbacks interface of the attribute editor.
interface ListitemAttributeEditor2
{
    void editorSelectText(ItemYard item, Attribute.Text attribute, String value, SelectTextCallback callback);
    void editorSelectValue(ItemYard item, Attribute.ValueList attribute, AttributeType.ValueItem value, SelectValueCallback callback);
    void editorEditFile(ItemYard item, Attribute.FileT attribute, String path, EditFileCallback callback);
    void editorEditDate(ItemYard item, Attribute.Date attribute, Long value, EditDateCallback callback);
    void editorEditPoint(ItemYard item, Attribute.Point attribute, Geometry value, EditPointCallback callback);
    void editorEditPolygon(ItemYard item, Attribute.Polygon attribute, Geometry value, EditPolygonCallback callback);
    void editorEditPolyline(ItemYard item, Attribute.Polyline attribute, Geometry value, EditPolylineCallback callback);
    /**
     * Unlike the other requests, the address request takes no callback, so no result comes back
     * through this interface.
     */
    void editorEditAddress(ItemYard item, Attribute.AddressFieldT attribute, String address, String value);
    /**
     * The photo request passes no current value; the new picture arrives only through
     * GetPhotoCallback.
     */
    void editorGetPhoto(ItemYard item, Attribute.Photo attribute, GetPhotoCallback callback);

    interface EditFileCallback
    {
        void onResult(String filePath);
    }

    interface EditPolylineCallback
    {
        void onResult(Geometry geometry);
    }

    interface EditPolygonCallback
    {
        void onResult(Geometry geometry);
    }

    interface EditPointCallback
    {
        void onResult(Geometry geometry);
    }

    interface EditDateCallback
    {
        /**
         * The date arrives as a boxed Long, matching the Long value passed to editorEditDate.
         */
        void onResult(Long millis);
    }

    interface SelectTextCallback
    {
        void onResult(String value);
    }

    interface SelectValueCallback
    {
        void onResult(AttributeType.ValueItem value);
    }

    interface GetPhotoCallback
    {
        void onResult(ItemPicture photo);
    }

    // Used in simple Editor.
    interface Simple
    {
        /**
         * Same parameters as the outer requests minus the ItemYard, and the same callback types
         * are reused.
         */
        void editorSelectText(Attribute.Text attribute, String value, SelectTextCallback callback);
        void editorSelectValue(Attribute.ValueList attribute, AttributeType.ValueItem value, SelectValueCallback callback);
        void editorEditFile(Attribute.FileT attribute, String value, EditFileCallback callback);
        void editorEditDate(Attribute.Date attribute, Long value, EditDateCallback callback);
        void editorEditPoint(Attribute.Point attribute, Geometry value, EditPointCallback callback);
        void editorEditPolygon(Attribute.Polygon attribute, Geometry value, EditPolygonCallback callback);
        void editorEditPolyline(Attribute.Polyline attribute, Geometry value, EditPolylineCallback callback);
        void editorEditAddress(Attribute.AddressFieldT attribute, String address, String value);
        void editorGetPhoto(Attribute.Photo attribute, GetPhotoCallback callback);
    }
}
