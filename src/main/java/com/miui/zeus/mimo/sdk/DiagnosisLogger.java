/*
 * Collects diagnostic error entries while the SDK runs in debug mode and, when asked, logs one
 * summary report and records its outcome through AdEventTracker. Entries are grouped by tag in two
 * insertion-ordered maps, primary and secondary; within one tag's list each diagnosis step appears
 * at most once, because a newer entry for the same step replaces the older one. A DiagnosisState
 * with a step, the crash and error flags, and the collected tags decide which branch reportStatus
 * takes. Every DiagnosisLogger method first offers its call to PatchProxy and returns the proxied
 * result when that result reports support; every mutator ignores its call unless debug is enabled.
 */
package com.miui.zeus.mimo.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.miui.zeus.mimo.sdk.diagnosis.DiagnosisStep;
import com.miui.zeus.mimo.sdk.utils.MimoSdkInitHolder;
import com.xiaomi.gamecenter.sdk.robust.ChangeQuickRedirect;
import com.xiaomi.gamecenter.sdk.robust.PatchProxy;
import com.xiaomi.gamecenter.sdk.robust.PatchProxyResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mimo_1011.text.cipher.StringCipher;

public class DiagnosisLogger {
    /**
     * Passed to each PatchProxy.proxy call in this class; when the returned result has isSupported
     * set, the method returns that result instead of running its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    private static final String TAG = StringCipher.decode(new byte[]{}, "");

    /**
     * Stored only in debug mode and read only by buildReasonText; when it carries a step,
     * reportStatus reports its reason instead of the collected entries.
     */
    private DiagnosisState diagnosis;
    /**
     * Set by markCrash and markError; nothing in this class clears them, so once set they steer
     * every later reportStatus call into the tag-listing branch.
     */
    private boolean crashFlag;
    private boolean errorFlag;

    /**
     * LinkedHashMap keeps tags in first-insertion order, and putting an existing key again does
     * not move it, so report numbering follows the order in which tags first received an entry.
     */
    private final Map<String, List<ErrorEntry>> primaryEntries = new LinkedHashMap<>();
    private final Map<String, List<ErrorEntry>> secondaryEntries = new LinkedHashMap<>();

    /**
     * Private so that the only instance is the one held by InstanceHolder.
     */
    private DiagnosisLogger() {

    }

    /**
     * The instance is created when InstanceHolder is first initialized, which happens on the first
     * get() call rather than when DiagnosisLogger loads.
     */
    public static DiagnosisLogger getInstance() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], null, changeQuickRedirect, true, 1933, new Class[0],
                DiagnosisLogger.class);
        if (result.isSupported) {
            return (DiagnosisLogger) result.result;
        }
        return InstanceHolder.get();
    }

    public void setDiagnosis(DiagnosisState state) {
        if (PatchProxy.proxy(new Object[]{state}, this, changeQuickRedirect, false, 1935,
                new Class[]{DiagnosisState.class}, void.class).isSupported) {
            return;
        }
        // Without debug the state is dropped, so buildReasonText sees null and reportStatus never
        // takes the reason branch.
        if (!isDebugEnabled()) {
            return;
        }
        this.diagnosis = state;
    }

    public boolean isDebugEnabled() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1934, new Class[0],
                boolean.class);
        // Both conditions must hold: before an application context exists this returns false, so
        // every recording call made that early is ignored.
        return result.isSupported
                ? (Boolean) result.result
                : AppContext.getContext() != null && MimoSdkInitHolder.isDebugOn();
    }

    public void markCrash() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1936, new Class[0], void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        this.crashFlag = true;
    }

    public void addPrimaryEntry(String tag, ErrorEntry entry) {
        if (PatchProxy.proxy(new Object[]{tag, entry}, this, changeQuickRedirect, false, 1937,
                new Class[]{String.class, ErrorEntry.class}, void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        // Null or empty tags are dropped, which is why collectTagsWithEntries never needs to
        // handle such keys from this path.
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        List<ErrorEntry> list = primaryEntries.get(tag);
        if (list == null) {
            list = new ArrayList<>();
        }
        // Entries match by step identity. For example, with [A(stepX), B(stepY)], adding C(stepX)
        // finds index 0, removes A and appends C, giving [B, C], so the newest entry for a step
        // moves to the end. The entry must not be null once the list holds a non-null element,
        // since indexOfEntry calls entry.getStep().
        final int index = indexOfEntry(list, entry);
        if (index >= 0) {
            list.remove(index);
        }
        list.add(entry);
        // Needed when the list was newly created; for an existing list it rebinds the same object
        // and leaves the tag's position unchanged.
        primaryEntries.put(tag, list);
    }

    public void removePrimaryEntries(String tag) {
        if (PatchProxy.proxy(new Object[]{tag}, this, changeQuickRedirect, false, 1938, new Class[]{String.class},
                void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        // Removes the whole list for the tag; a null or unknown tag just finds nothing to remove.
        primaryEntries.remove(tag);
    }

    public void markError() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1939, new Class[0], void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        this.errorFlag = true;
    }

    /**
     * Same replace-by-step logic as addPrimaryEntry, applied to the secondary map.
     */
    public void addSecondaryEntry(String tag, ErrorEntry entry) {
        if (PatchProxy.proxy(new Object[]{tag, entry}, this, changeQuickRedirect, false, 1940,
                new Class[]{String.class, ErrorEntry.class}, void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        List<ErrorEntry> list = secondaryEntries.get(tag);
        if (list == null) {
            list = new ArrayList<>();
        }
        final int index = indexOfEntry(list, entry);
        if (index >= 0) {
            list.remove(index);
        }
        list.add(entry);
        secondaryEntries.put(tag, list);
    }

    public void removeSecondaryEntries(String tag) {
        if (PatchProxy.proxy(new Object[]{tag}, this, changeQuickRedirect, false, 1941, new Class[]{String.class},
                void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        secondaryEntries.remove(tag);
    }

    /**
     * Builds the report in three ways: a diagnosis reason is logged and tracked as failure; no
     * reason and no flags is logged and tracked as success; otherwise the tags with entries are
     * listed.
     */
    public void reportStatus() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1942, new Class[0], void.class).isSupported) {
            return;
        }
        if (!isDebugEnabled()) {
            return;
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(" ");
        builder.append("\n");
        builder.append(StringCipher.decode(new byte[]{}, ""));
        builder.append(MimoSdkInitHolder.getVersionName() + StringCipher.decode(new byte[]{}, ""));
        builder.append("\n");
        builder.append(StringCipher.decode(new byte[]{}, ""));
        final String reasonText = buildReasonText();
        if (reasonText == null) {
            builder.append(StringCipher.decode(new byte[]{}, ""));
        } else {
            builder.append(StringCipher.decode(new byte[]{}, ""));
            builder.append(reasonText);
            builder.append("\n");
            builder.append(StringCipher.decode(new byte[]{}, ""));
            builder.append(StringCipher.decode(new byte[]{}, ""));
        }
        if (reasonText != null) {
            Log.e(TAG, builder.toString());
            writeLog(false);
        } else {
            // This branch is reached only when reasonText is null, so the success report needs
            // both flags unset as well.
            if (!crashFlag && !errorFlag) {
                builder.append("\n");
                builder.append(StringCipher.decode(new byte[]{}, ""));
                builder.append(StringCipher.decode(new byte[]{}, ""));
                Log.e(TAG, builder.toString());
                writeLog(true);
                return;
            }

            builder.append(StringCipher.decode(new byte[]{}, ""));
            // Primary tags come first, then secondary tags missing from the primary list.
            List<String> tagList = collectTags();
            String entriesText = describeTags(tagList);
            if (entriesText == null) {
                builder.append(StringCipher.decode(new byte[]{}, ""));
                builder.append("\n\n");
                builder.append(StringCipher.decode(new byte[]{}, ""));
                builder.append(StringCipher.decode(new byte[]{}, ""));
            } else {
                // The count written is the number of tags, not the number of entries under them.
                builder.append(StringCipher.decode(new byte[]{}, "") + tagList.size() + StringCipher.decode(new byte[]{}, ""));
                // entries text
                builder.append(entriesText);
                builder.append("\n\n");
                builder.append(StringCipher.decode(new byte[]{}, ""));
                builder.append(StringCipher.decode(new byte[]{}, ""));
            }
            Log.e(TAG, builder.toString());
            // Tracked as success only when no tag holds entries, even though a flag was set to
            // reach this branch.
            writeLog(entriesText == null);
        }
    }

    /**
     * Returns null when there is no state or the state has no step, and reportStatus then falls
     * through to the flag checks. The throwable-based reason is appended only for reason level 1;
     * every other level yields just the header and suggestion lines.
     */
    private String buildReasonText() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1944, new Class[0],
                String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        if (diagnosis == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        final DiagnosisStep diagnosisStep = diagnosis.getStep();
        if (diagnosisStep == null) {
            return null;
        }
        builder.append(StringCipher.decode(new byte[]{}, ""));
        final ErrorEntry entry = diagnosis.getEntry();
        final int reasonLevel = diagnosisStep.getReasonLevel();
        if (reasonLevel == 1) {
            builder.append(diagnosisStep.getThrowableReason(entry.getThrowable()));
        }
        builder.append("\n");
        builder.append(StringCipher.decode(new byte[]{}, ""));
        builder.append(diagnosisStep.getSuggest());
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Numbers tags from 1. A tag with primary entries shows only those and skips its secondary
     * entries through continue; the secondary list is consulted only when the primary one is
     * missing or empty. Returns null for an empty list so the caller can write its fallback text.
     */
    private String describeTags(List<String> tagList) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{tagList}, this, changeQuickRedirect, false, 1945,
                new Class[]{List.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        if (tagList.isEmpty()) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        String tag;
        for (int i = 0; i < tagList.size(); i++) {
            tag = tagList.get(i);
            builder.append("\n");
            builder.append((i + 1) + StringCipher.decode(new byte[]{}, "") + tag + "\n");
            // primary entries
            final List<ErrorEntry> primaryEntries = this.primaryEntries.get(tag);
            if (primaryEntries != null && !primaryEntries.isEmpty()) {
                builder.append(StringCipher.decode(new byte[]{}, ""));
                builder.append(describeEntries(primaryEntries));
                continue;
            } else {
                builder.append(StringCipher.decode(new byte[]{}, ""));
            }

            // secondary entries
            final List<ErrorEntry> secondaryEntries = this.secondaryEntries.get(tag);
            if (secondaryEntries != null && !secondaryEntries.isEmpty()) {
                builder.append(StringCipher.decode(new byte[]{}, ""));
                builder.append(describeEntries(secondaryEntries));
                continue;
            } else {
                builder.append(StringCipher.decode(new byte[]{}, ""));
            }
        }
        return builder.toString();
    }

    /**
     * The boolean is boxed as a Byte of 1 or 0 for the proxy arguments; the tracked event carries
     * the current wall-clock time in milliseconds, and which second string is sent depends on
     * success.
     */
    private void writeLog(boolean success) {
        if (PatchProxy.proxy(new Object[]{new Byte(success ? (byte) 1 : (byte) 0)}, this, changeQuickRedirect, false, 1943,
                new Class[]{boolean.class}, void.class).isSupported) {
            return;
        }
        AdEventTracker.track(
                StringCipher.decode(new byte[]{}, ""),
                success ? StringCipher.decode(new byte[]{}, "") : StringCipher.decode(new byte[]{}, ""),
                System.currentTimeMillis()
        );
    }

    /**
     * Skips null entries and entries without a step, and size counts only kept entries, so numbers
     * stay consecutive: [null, e1, e2 with no step, e3] is numbered 1 and 2. If every entry is
     * skipped the result is an empty string, not null.
     */
    private String describeEntries(List<ErrorEntry> entries) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{entries}, this, changeQuickRedirect, false, 1946,
                new Class[]{List.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        int size = 0;
        for (ErrorEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            final DiagnosisStep diagnosisStep = entry.getStep();
            if (diagnosisStep == null) {
                continue;
            }
            size++;
            if (size > 1) {
                builder.append("\n");
            }
            builder.append(StringCipher.decode(new byte[]{}, "") + size + StringCipher.decode(new byte[]{}, ""));
            int reasonLevel = diagnosisStep.getReasonLevel();
            // Level 1 uses the throwable, level 2 the error code and message, level 3 a fixed
            // reason; any other level leaves the reason line empty after its label.
            if (reasonLevel == 1) {
                builder.append(diagnosisStep.getThrowableReason(entry.getThrowable()));
            } else if (reasonLevel == 2) {
                builder.append(diagnosisStep.getErrorReason(entry.getErrorCode(), entry.getErrorMessage()));
            } else if (reasonLevel == 3) {
                builder.append(diagnosisStep.getErrorReason());
            }
            builder.append("\n");
            builder.append(StringCipher.decode(new byte[]{}, "") + size + StringCipher.decode(new byte[]{}, ""));
            // Only level 2 tailors the suggestion to the error code; all other levels use the
            // general suggestion.
            if (reasonLevel == 2) {
                builder.append(diagnosisStep.getSuggest(entry.getErrorCode()));
            } else {
                builder.append(diagnosisStep.getSuggest());
            }
        }
        return builder.toString();
    }

    /**
     * With primary tags [a, b] and secondary tags [b, c] the result is [a, b, c]; with no primary
     * tags it is the secondary tags unchanged.
     */
    private List<String> collectTags() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1947, new Class[0],
                List.class);
        if (result.isSupported) {
            return (List<String>) result.result;
        }
        final List<String> primaryTags = collectTagsWithEntries(this.primaryEntries);
        final List<String> secondaryTags = collectTagsWithEntries(this.secondaryEntries);
        final List<String> tagResults = new ArrayList<>();
        if (primaryTags.isEmpty()) {
            tagResults.addAll(secondaryTags);
        } else {
            tagResults.addAll(primaryTags);
            // secondary tags not already among the primary ones are appended after them
            for (String tag : secondaryTags) {
                if (TextUtils.isEmpty(tag)) {
                    continue;
                }
                boolean exist = false;
                for (String t : primaryTags) {
                    if (TextUtils.equals(t, tag)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    tagResults.add(tag);
                }
            }
        }
        return tagResults;
    }

    /**
     * Keeps only non-empty tags whose lists are non-null and non-empty, in map order; a null or
     * empty map yields a new empty list.
     */
    private List<String> collectTagsWithEntries(Map<String, List<ErrorEntry>> entriesMap) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{entriesMap}, this, changeQuickRedirect, false, 1948,
                new Class[]{Map.class}, List.class);
        if (result.isSupported) {
            return (List<String>) result.result;
        }
        if (entriesMap == null || entriesMap.isEmpty()) {
            return new ArrayList<>();
        }
        final List<String> results = new ArrayList<>();
        for (Map.Entry<String, List<ErrorEntry>> entry : entriesMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            final String tag = entry.getKey();
            if (TextUtils.isEmpty(tag)) {
                continue;
            }
            final List<ErrorEntry> entries = entry.getValue();
            if (entries != null && !entries.isEmpty()) {
                results.add(tag);
            }
        }
        return results;
    }

    /**
     * Compares steps by reference with ==, so two distinct but equal step objects do not match.
     * Null elements are skipped, and the first match wins.
     */
    private <T extends ErrorEntry> int indexOfEntry(List<T> entries, T entry) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{entries, entry}, this, changeQuickRedirect, false, 1949,
                new Class[]{List.class, ErrorEntry.class}, int.class);
        if (result.isSupported) {
            return (Integer) result.result;
        }
        for (int i = 0; i < entries.size(); i++) {
            final T element = entries.get(i);
            if (element != null && element.getStep() == entry.getStep()) {
                return i;
            }
        }
        // 0XFFFFFFFF is the int -1, the no-match value the callers test with index >= 0.
        return 0XFFFFFFFF;
    }

    /**
     * Holder class whose static initializer creates the single DiagnosisLogger that getInstance
     * returns.
     */
    public static class InstanceHolder {
        public static ChangeQuickRedirect changeQuickRedirect;
        private static final DiagnosisLogger INSTANCE = new DiagnosisLogger();

        private InstanceHolder() {
        }

        public static DiagnosisLogger get() {
            return INSTANCE;
        }
    }
}
