/*
 * Stands for the device's search service (SearchManager's system side), which Robolectric leaves out:
 * it answers an activity's searchable setup from the android.app.searchable meta-data of the manifest.
 * Use with {@code @Config(shadows = SearchService.class)}.
 */
package stubs.search;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

@Implements(SearchManager.class)
public class SearchService extends ShadowSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName activity) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            return SearchableInfo.getActivityMetaData(context,
                    context.getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
