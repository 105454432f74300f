/*
 * Fills views for an ItemYardObject from its attribute list. The name becomes the title. The first
 * Photo attribute supplies the photo count and the first photo, which UiUtils.fillImage loads. The
 * location text comes from the first Point attribute, falling back to Polygon, then Polyline.
 * fillPhoto's returned task is meant to come back as oldTask on the next bind of the same view.
 */
package com.jalvivia.yards.ui.utils;

import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.yards.data.Attribute;
import com.jalvivia.yards.data.AttributeType;
import com.jalvivia.yards.data.Geometry;
import com.jalvivia.yards.data.ImageManager;
import com.jalvivia.yards.data.ItemPicture;
import com.jalvivia.yards.data.ItemYardObject;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class ObjectUtils {

    public static void fillTitle(ItemYardObject item, TextView titleView) {
        titleView.setText(item.getName());
    }

    public static void fillPhotoCount(ItemYardObject item, TextView textView) {
        Attribute.Photo photoAttribute = null;
        // Only the first Photo attribute counts; with none, the count shown is 0.
        for (AttributeType attributeType : item.getAttributes()) {
            if (attributeType instanceof Attribute.Photo) {
                photoAttribute = (Attribute.Photo) attributeType;
                break;
            }
        }

        int photoCount = 0;
        if (photoAttribute != null) {
            // getValue takes the item, so the attribute reads its pictures from the object passed
            // in.
            photoCount = photoAttribute.getValue(item).size();
        }

        textView.setText(String.valueOf(photoCount));
    }

    /**
     * Shows the first picture of the first Photo attribute. Otherwise it cancels the old task,
     * clears the view and returns null, so the caller holds no task.
     */
    public static ImageManager.GetImageTask fillPhoto(ItemYardObject item, ImageManager.GetImageTask oldTask, ImageView imageView) {
        Attribute.Photo photoAttribute = null;
        for (AttributeType attributeType : item.getAttributes()) {
            if (attributeType instanceof Attribute.Photo) {
                photoAttribute = (Attribute.Photo) attributeType;
                break;
            }
        }

        if (photoAttribute != null) {
            List<ItemPicture> pictures = photoAttribute.getValue(item);
            if (pictures.size() > 0) {
                return UiUtils.fillImage(pictures.get(0), oldTask, imageView);
            }
        }

        // A null or already completed task has nothing to cancel; the image is cleared either way.
        if (oldTask != null && !oldTask.isCompleted()) {
            oldTask.cancel();
        }
        imageView.setImageBitmap(null);
        return null;
    }

    /**
     * Same rules as the overload above, but passes desiredWidth and desiredHeight through to
     * UiUtils.fillImage.
     */
    public static ImageManager.GetImageTask fillPhoto(ItemYardObject item, ImageManager.GetImageTask oldTask, ImageView imageView, int desiredWidth, int desiredHeight) {
        Attribute.Photo photoAttribute = null;
        for (AttributeType attributeType : item.getAttributes()) {
            if (attributeType instanceof Attribute.Photo) {
                photoAttribute = (Attribute.Photo) attributeType;
                break;
            }
        }

        if (photoAttribute != null) {
            List<ItemPicture> pictures = photoAttribute.getValue(item);
            if (pictures.size() > 0) {
                return UiUtils.fillImage(pictures.get(0), oldTask, imageView, desiredWidth, desiredHeight);
            }
        }

        if (oldTask != null && !oldTask.isCompleted()) {
            oldTask.cancel();
        }
        imageView.setImageBitmap(null);
        return null;
    }

    public static void fillDescription(ItemYardObject item, TextView descriptionView) {
        LatLng location = null;
        // Only the first Point attribute is examined; a null geometry still ends this loop and
        // leaves location null for the Polygon fallback.
        for (AttributeType attributeType : item.getAttributes()) {
            if (!(attributeType instanceof Attribute.Point)) {
                continue;
            }

            Geometry geometry = ((Attribute.Point) attributeType).getValue(item);
            if (geometry != null) {
                // Several points give the centre of their bounding box, e.g. (0,0) and (2,4) →
                // (1,2); one point is used as is. An empty point list would make get(0) throw.
                if (geometry.getPoints().size() > 1) {
                    LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    for (LatLng point : geometry.getPoints()) {
                        boundsBuilder.include(point);
                    }
                    location = boundsBuilder.build().getCenter();
                } else {
                    location = geometry.getPoints().get(0);
                }
            }

            break;
        }

        // Polygons are consulted only when no Point attribute produced a location.
        if (location == null) {
            for (AttributeType attributeType : item.getAttributes()) {
                if (!(attributeType instanceof Attribute.Polygon)) {
                    continue;
                }

                Geometry geometry = ((Attribute.Polygon) attributeType).getValue(item);
                if (geometry != null) {
                    if (geometry.getPoints().size() > 1) {
                        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                        for (LatLng point : geometry.getPoints()) {
                            boundsBuilder.include(point);
                        }
                        location = boundsBuilder.build().getCenter();
                    } else {
                        location = geometry.getPoints().get(0);
                    }
                }

                break;
            }
        }

        // Polylines are the last fallback, with the same first-attribute and centring rules.
        if (location == null) {
            for (AttributeType attributeType : item.getAttributes()) {
                if (!(attributeType instanceof Attribute.Polyline)) {
                    continue;
                }

                Geometry geometry = ((Attribute.Polyline) attributeType).getValue(item);
                if (geometry != null) {
                    if (geometry.getPoints().size() > 1) {
                        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                        for (LatLng point : geometry.getPoints()) {
                            boundsBuilder.include(point);
                        }
                        location = boundsBuilder.build().getCenter();
                    } else {
                        location = geometry.getPoints().get(0);
                    }
                }

                break;
            }
        }

        // With no usable geometry the description is empty rather than left holding earlier text.
        descriptionView.setText(location != null ? UiUtils.getLocationAsString(location) : "");
    }
}
