/*
 * Declares the editors a host screen provides for an object's attribute values. Each method takes
 * the attribute and its current value, opens a matching editor, and returns the result through a
 * one-method callback typed for that value. Simple lists the same editors without the
 * ItemYardObject argument, and its rightholder method is spelled editorEditRightholders.
 * editorEditAddress, in both forms, takes text and address strings and has no callback.
 */
package com.jalvivia.yards.ui.main.houses;

import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYardObject;
import com.jalvivia.yards.dto.rightholder.RightholderDTO;

import java.util.Map;

interface ListitemAttributeEditor {

    //==============================================================================================
    interface SelectValueCallback {

        /**
         * Receives the value item chosen in editorSelectValue.
         */
        void onResult(AttributeType.ValueItem valueItem);
    }

    //----------------------------------------------------------------------------------------------
    interface SelectTextCallback {

        void onResult(String text);
    }

    //----------------------------------------------------------------------------------------------
    interface EditRightholderCallback {

        /**
         * Receives the edited rightholders as a map of RightholderDTO keyed by Integer, the same
         * shape that editorEditRightholder is given.
         */
        void onResult(Map<Integer, RightholderDTO> rightholder);
    }

    //----------------------------------------------------------------------------------------------
    interface GetPhotoCallback {

        void onResult(ItemPicture picture);
    }

    //----------------------------------------------------------------------------------------------
    interface EditPointCallback {

        /**
         * Point, polyline and polygon results all arrive as Geometry; only the callback type shows
         * which shape was edited.
         */
        void onResult(Geometry point);
    }

    //----------------------------------------------------------------------------------------------
    interface EditPolylineCallback {

        void onResult(Geometry polyline);
    }

    //----------------------------------------------------------------------------------------------
    interface EditPolygonCallback {

        void onResult(Geometry polygon);
    }

    //----------------------------------------------------------------------------------------------
    interface EditDateCallback {

        /**
         * The date is passed as a boxed Long, both in this callback and in editorEditDate.
         */
        void onResult(Long date);
    }

    //----------------------------------------------------------------------------------------------
    interface EditFileCallback {

        /**
         * Receives the file link as a string, the same form that editorEditFile takes as its
         * current value.
         */
        void onResult(String fileLink);
    }

    //==============================================================================================
    void editorSelectValue(ItemYardObject product, Attribute.ValueList attribute,
                           AttributeType.ValueItem selectedValueItem,
                           SelectValueCallback callback);

    /**
     * The text argument is the current value that the editor starts from; the result comes back
     * through SelectTextCallback.
     */
    void editorSelectText(ItemYardObject product, Attribute.Text attribute,
                          String text, SelectTextCallback callback);

    /**
     * The map passed in is the current set of rightholders; the edited set comes back through
     * EditRightholderCallback.
     */
    void editorEditRightholder(ItemYardObject product, Attribute.RightholderAttributeT attribute,
                               Map<Integer, RightholderDTO> citizenRightholders,
                               EditRightholderCallback callback);

    /**
     * Unlike the other editors, the photo editor takes no current value, only the attribute and
     * the callback.
     */
    void editorGetPhoto(ItemYardObject product, Attribute.Photo attribute,
                        GetPhotoCallback callback);

    void editorEditPoint(ItemYardObject product, Attribute.Point attribute, Geometry point,
                         EditPointCallback callback);

    void editorEditPolyline(ItemYardObject product, Attribute.Polyline attribute, Geometry polyline,
                            EditPolylineCallback callback);

    void editorEditPolygon(ItemYardObject product, Attribute.Polygon attribute, Geometry polygon,
                           EditPolygonCallback callback);

    void editorEditDate(ItemYardObject product, Attribute.Date attribute,
                        Long date, EditDateCallback callback);

    void editorEditFile(ItemYardObject product, Attribute.FileT attribute,
                        String fileLink, EditFileCallback callback);

    /**
     * The one editor here with no callback; it takes both a text string and an address string.
     */
    void editorEditAddress(ItemYardObject product, Attribute.AddressFieldT attribute,
                           String text, String address);


    /**
     * Has the same editors as the outer interface, minus the ItemYardObject argument, for hosts
     * that edit a single object's attributes.
     */
    interface Simple {

        void editorSelectValue(Attribute.ValueList attribute, AttributeType.ValueItem selectedValueItem,
                               SelectValueCallback callback);

        void editorSelectText(Attribute.Text attribute, String text, SelectTextCallback callback);

        /**
         * Spelled with a plural here, so it is not the same method name as the outer
         * editorEditRightholder.
         */
        void editorEditRightholders(Attribute.RightholderAttributeT attribute,
                                    Map<Integer, RightholderDTO> citizenRightholders,
                                    EditRightholderCallback callback);

        void editorGetPhoto(Attribute.Photo attribute, GetPhotoCallback callback);

        void editorEditPoint(Attribute.Point attribute, Geometry point, EditPointCallback callback);

        void editorEditPolyline(Attribute.Polyline attribute, Geometry polyline,
                                EditPolylineCallback callback);

        void editorEditPolygon(Attribute.Polygon attribute, Geometry polygon,
                               EditPolygonCallback callback);

        void editorEditDate(Attribute.Date attribute, Long date, EditDateCallback callback);

        void editorEditFile(Attribute.FileT attribute, String fileLink, EditFileCallback callback);

        /**
         * Like its outer counterpart, it returns no result through a callback.
         */
        void editorEditAddress(Attribute.AddressFieldT attribute, String text, String address);
    }
}
