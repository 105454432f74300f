/*
 * Checks that a photo already uploaded is removed at the server with a DELETE. The test takes a
 * photo on the first object of page 0 and saves, then waits for the stub server to record the
 * picture so that it can learn the picture's id. It then reopens the same object, deletes its
 * first photo row, saves again and expects a DELETE at that id's picture path.
 */
package com.jalvivia.yards;

import static com.jalvivia.yards.YardObjectJobsTest.attribute;
import static com.jalvivia.yards.YardObjectJobsTest.row;
import static com.jalvivia.yards.YardObjectJobsTest.shown;

import com.google.gson.JsonObject;
import com.jalvivia.yards.ui.main.houses.ObjectEditFragment;

import org.junit.Test;

public class PhotoDeleteRuleTest extends YardObjectEditJobs {
    /** A bench photo taken and uploaded, then deleted from the bench's photo row and saved, is sent as a DELETE. */
    @Test
    public void uploadedPhotoDeletedIsSentAsDelete() throws Exception {
        row(page(0).getView().findViewById(R.id.recyclerView), 0).performClick();
        ObjectEditFragment edit = shown(a, ObjectEditFragment.class);
        YardObjectJobsTest.takePhoto(s, a, attribute(edit, "Фото"));
        save(edit);
        // The uploaded picture is found by its hty field, and polling for it also makes sure the
        // upload happened before the object is reopened.
        JsonObject uploaded = UserSession.await(() -> {
            for (JsonObject p : s.server.getPictures()) if (p.get("hty").getAsString().equals("yardobject")) return p;
            return null;
        });

        row(page(0).getView().findViewById(R.id.recyclerView), 0).performClick();
        edit = shown(a, ObjectEditFragment.class);
        row(attribute(edit, "Фото").findViewById(R.id.recyclerPhotos), 0).findViewById(R.id.buttonDelete).performClick();
        save(edit);
        received("DELETE", "/api/picture/" + uploaded.get("id").getAsLong() + "/");
    }
}
