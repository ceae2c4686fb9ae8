/*
 * Callback that receives a result list tagged with an integer id.
 */
package app.dialogs;

import java.util.ArrayList;

public interface ListResultCallback {
    void onResult(int id, ArrayList data);
}
