/*
 * Builds a compact per-tag map of preview data from the latest rows, keeping an earlier entry for
 * rows that lack key or member data. Its output uses the short field names g, k, m, e and n that
 * PreviewVault.getRoom reads back.
 */
package inc.ajna.vilko;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewRows {
    public static JSONObject buildRows(JSONObject previous, ArrayList rows, String mode) throws JSONException
    {
        JSONObject result = new JSONObject();
        // With mode "off" the result is empty, so previous entries are dropped, not carried over.
        if (mode.equals("off")) {
            return result;
        }
        ArrayList rowList = rows;
        int i = 0;
        int size = rows.size();
        while (i < size) {
            Object item = rowList.get(i);
            i = i + 1;
            JSONObject row = (JSONObject) item;
            String tag = row.optString("tag");
            // Rows without a tag are skipped, and tags present only in previous are not copied, so
            // the result holds only tags seen in rows.
            if (tag.length() != 0) {
                String groupId = row.optString("group_id");
                JSONArray previewKeys = row.optJSONArray("preview_keys");
                JSONArray members = row.optJSONArray("members");
                Object entry = null;
                // A row needs a group id plus at least one preview key and one member to produce a
                // fresh entry.
                if (groupId.length() == 0 || previewKeys == null || previewKeys.length() == 0 || members == null || members.length() == 0) {
                    // Incomplete row: keep the previously stored entry for this tag, if any.
                    JSONObject existing = previous;
                    if ((existing != null ? existing.optJSONObject(tag) : null) != null && previous != null) {
                        // A later row with the same tag overwrites an earlier one through put,
                        // even an earlier complete entry.
                        result.put(tag, previous.getJSONObject(tag));
                    }
                } else {
                    JSONArray keys = new JSONArray();
                    int keyCount = previewKeys.length();
                    int keyIndex = 0;
                    while (keyIndex < keyCount) {
                        int nextKey = keyIndex + 1;
                        // Array elements that are not objects are skipped; a missing epoch or key
                        // becomes 0 or "".
                        JSONObject key = previewKeys.optJSONObject(keyIndex);
                        if (key != null) {
                            keys.put(new JSONObject().put("e", key.optLong("epoch")).put("k", key.optString("key")));
                        }
                        keyIndex = nextKey;
                    }
                    JSONArray memberRows = new JSONArray();
                    int memberCount = members.length();
                    int memberIndex = 0;
                    while (memberIndex < memberCount) {
                        int nextMember = memberIndex + 1;
                        JSONObject member = members.optJSONObject(memberIndex);
                        if (member != null) {
                            memberRows.put(new JSONObject().put("k", member.optString("key")).put("n", member.optString("name")));
                        }
                        memberIndex = nextMember;
                    }
                    // The entry holds g as the group id, k as a list of {e, k} and m as a list of
                    // {k, n}.
                    entry = new JSONObject().put("g", groupId).put("k", keys).put("m", memberRows);
                }
                if (entry != null) {
                    result.put(tag, entry);
                }
            }
        }
        return result;
    }
}
