/*
 * Static helpers that each wrap exactly one Android platform call (a constructor, a field
 * assignment or an instance method) so callers reach these members through a single static method;
 * no state is shared and calls can come in any order.
 */
package androidx.transition;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.foreground.SystemForegroundService;

import java.util.Map;

public final /* synthetic */ class CanvasUtils$$ExternalSyntheticApiModelOutline0 {
    /**
     * Takes no arguments and does nothing when called.
     */
    public static /* synthetic */ void m() {
    }

    /**
     * The int is passed unchanged as the trigger's flags for the watched content URI.
     */
    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    /**
     * The map, expected to pair regions with views, is handed straight to the constructor.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        // Plain reference assignment, so later changes to the array show through the editor info.
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        // Forwards all six arguments in the same order to the view.
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static /* synthetic */ void m(SystemForegroundService systemForegroundService, int i, Notification notification, int i2) {
        // The first int is the notification id and the last is the foreground service type.
        systemForegroundService.startForeground(i, notification, i2);
    }
}
