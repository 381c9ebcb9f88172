/*
 * Turns a JSON navigation menu into a tree of TreeNode objects and keeps a flat list of the
 * visible rows for a menu, expanding and collapsing branches in place. load must run first: it
 * parses each top-level entry through the recursive parseItem, which uses the depth field to
 * record each node's level. expand inserts a node's children right after it and collapses at most
 * one other open branch. collapse relies on hideChildren to count how many rows below a node
 * belong to it and then cuts them out. createFragment maps the node at a list position to the
 * screen to show.
 */
package com.jd.jdsports.managers;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.shop.app.model.content.TreeNode;
import com.jd.jdsports.CustomerAccountFragment;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.GetTheLookFragment;
import com.jd.jdsports.HomePageFragment;
import com.jd.jdsports.InfoPageFragment;
import com.jd.jdsports.SettingsFragment;
import com.jd.jdsports.WebViewFragment;
import com.jd.jdsports.castingentry.FaceHomeFragment;
import com.jd.jdsports.ui.checkout.BasketFragment;
import com.jd.jdsports.ui.wishlist.WishlistFragment;
import com.jd.jdsports.ui.login.LoginDialogFragment;
import com.jd.jdsports.ui.socialwall.views.SocialWallFragment;
import com.jd.jdsports.ui.storelocator.StoreLocatorFragment;
import com.jd.jdsports.util.DeviceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationManager {
    private static NavigationManager instance = null;
    /**
     * Static and shared through the single instance; it is null until load runs. getItems hands
     * out this same list, so whoever holds it sees every expand and collapse.
     */
    private static ArrayList<TreeNode> items;
    /**
     * Level given to nodes while parsing: 1 for top-level entries, raised by one while a node's
     * children are parsed and lowered again afterwards.
     */
    private int depth;

    /**
     * Running count of rows that hideChildren marks for removal; collapse reads it and then resets
     * it to zero.
     */
    private int hiddenCount = 0;
    private int unusedCount = 0;

    private Parcelable savedState;

    protected NavigationManager() {
    }

    public static synchronized NavigationManager getInstance() {
        if (null == instance) {
            instance = new NavigationManager();
        }
        return instance;
    }

    public void load(JSONArray navArray, Context context) {
        // Each load starts a fresh list, which drops any earlier expanded state.
        items = new ArrayList<>();

        items.clear();

        depth = 1;

        if (null != navArray) {
            for (int i = 0; i < navArray.length(); i++) {
                try {
                    // Entries that fail to read as objects are logged and skipped; parseItem
                    // returns null for unknown navigation types, and those are left out too.
                    TreeNode node =parseItem(navArray.getJSONObject(i));
                    if (node != null) {
                        items.add(node);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public ArrayList<TreeNode> getItems() {
        return items;
    }

    public TreeNode getItem(int position) {
        // Position indexes the flat visible list, not the tree, so the node at a given position
        // changes as branches open and close.
        return items.get(position);
    }

    public void expand(final int index) {
        // Selected marks a node as expanded; hideChildren and collapseAll use this flag to find
        // open branches.
        items.get(index).setSelected(true);

        ArrayList<TreeNode> children = (ArrayList<TreeNode>) items.get(index).getChildren();

        // insert the children directly below the expanded item
        int pos = index + 1;
        for (TreeNode content : children) {
            items.add(pos, content);
            pos++;
        }

        boolean abort = false;

        // collapse the first other expanded item at the same or a deeper level
        TreeNode current = items.get(index);
        for (int i = 0; i < items.size(); i++) {
            if (i == index) {
                continue;
            }

            TreeNode item = items.get(i);
            // Skips items shallower than the expanded one (unless either of them is at level 0),
            // items that are not expanded, and leaves. The item collapsed is therefore an open
            // branch at the same or a deeper level, or at level 0.
            if ((item.getLevel() < current.getLevel() && current.getLevel() != 0 && item.getLevel() != 0) || !item.isSelected() || item.isLeaf()) {
                continue;
            }

            // Only the first match is collapsed, and the loop ends right after it.
            collapse(i);
            abort = true;
            if (abort) {
                break;
            }
        }
    }

    public void collapse(final int index) {
        // For example, a node with three children, the second of them open with two children of
        // its own, counts 2 + 3 = 5, so rows index+1 through index+5 are removed.
        hideChildren(items.get(index));

        // remove all descendants counted by hideChildren
        items.subList(index + 1, index + hiddenCount + 1).clear();
        // Reset so that the next collapse counts from zero.
        hiddenCount = 0;
    }

    private void hideChildren(final TreeNode node) {
        if (null == node) {
            return;
        }

        node.setSelected(false);

        // Each child adds one row. An open child is first closed, and its own visible descendants
        // are added by recursion, so the count covers every row shown under the node. This holds
        // because an open node's children sit directly below it in the list.
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode child = node.getChild(i);
            if (child.isSelected()) {
                hideChildren(child);
            }

            hiddenCount++;
        }
    }

    private TreeNode parseItem(JSONObject currentItem) {
        TreeNode result = null;
        if (null == currentItem) {
            return result;
        }

        JSONArray children = null;

        boolean leaf = true;

        String name = "";
        // The -1 stays when the entry has no navigation object; such nodes are still built, unlike
        // type 12.
        int type = -1;
        String title = "";
        String target = "";
        JSONObject filters = null;
        String icon = "";
        try {
            // name and navigationName are required. If either is missing, the exception is caught
            // below and the node is built from the values read up to that point and the defaults
            // for the rest.
            name = currentItem.getString("name");
            title = currentItem.getString("navigationName");
            if (!currentItem.isNull("icon")) {
                JSONObject iconSource = currentItem.getJSONObject("icon");
                icon = iconSource.getString("name");
            }

            // Only top-level entries get a default icon when none is given.
            if(icon.equals("") && depth == 1) {
                icon = "menuicon_default";
            }
            if (!currentItem.isNull("children")) {
                children = currentItem.getJSONArray("children");
                leaf = false;
            }

            if (!currentItem.isNull("navigation")) {
                JSONObject navigation = currentItem.getJSONObject("navigation");

                String typeString = navigation.getString("type");
                // Maps the text type to the numeric codes that createFragment and
                // ActivityLauncher.startNavigation switch on. For example, "PRODUCT" gives 6,
                // which startNavigation opens as product detail; any unlisted string gives 12.
                switch (typeString) {
                    case "SEARCH":
                        type = 0;
                        break;
                    case "INFO_PAGE":
                        type = 1;
                        break;
                    case "CATEGORY":
                        type = 2;
                        break;
                    case "NAV_PAGE":
                        type = 3;
                        break;
                    case "CUSTOM":
                        type = 4;
                        break;
                    case "NO_LINK":
                        type = 5;
                        break;
                    case "PRODUCT":
                        type = 6;
                        break;
                    case "PRODUCTS":
                        type = 7;
                        break;
                    case "INSPIRATION":
                        type = 8;
                        break;
                    case "INSPIRATION_COLLECTION":
                        type = 9;
                        break;
                    case "LINK":
                        type = 10;
                        break;
                    case "IFRAME":
                        type = 11;
                        break;
                    default:
                        type = 12;
                        break;
                }
                target = navigation.getString("target");
                if (!navigation.isNull("filters")) {
                    Object filtersValue = navigation.get("filters");
                    // Only an object value is kept; a filters array or string leaves filters null.
                    if (filtersValue instanceof JSONObject) {
                        filters = navigation.getJSONObject("filters");
                    }
                }
            }
        } catch (JSONException e) {
            DeviceUtil.logException(e);
            // Any read error drops the filters, while fields read earlier keep their values.
            filters = null;
        }

        // unknown navigation types are skipped
        if (type != 12) {
            result = new TreeNode(title, "", type, name, target, depth, leaf, icon, filters);

            if (children != null) {
                // Depth is raised only around the recursive calls, so siblings share a level and
                // children get one more than their parent.
                depth += 1;
                for (int i = 0; i < children.length(); i++) {
                    try {
                        TreeNode node = parseItem(children.getJSONObject(i));
                        if (node != null) {
                            result.addChild(node);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                depth -= 1;
            }
        }

        return result;
    }

    public void collapseAll() {
        // items.size() is read again on each pass because collapse removes rows after i. Rows
        // before i are untouched, so the scan carries on from the next row.
        for (int i = 0; i < items.size(); i++) {
            TreeNode node = items.get(i);
            if (node.isSelected() && !node.isLeaf()) {
                collapse(i);
            }
        }
    }

    public Fragment createFragment(int position, Context context) {
        Fragment fragment = null;

        TreeNode node = getItem(position);

        // Types without a case here, such as 0, 2, 3, 5, 6 and 7, return null.
        switch (node.getType()) {
            case 1:
                // info page
                InfoPageFragment infoPageFragment = new InfoPageFragment();
                // The fragment comes from newInstance called on a fresh InfoPageFragment, not from
                // the constructed object itself.
                fragment = infoPageFragment.newInstance();
                break;
            case 4:
                // custom target
                fragment = createFragmentForTarget(node.getTarget(), context);
                break;
            case 8:
                // inspiration, fall through
            case 9:
                // inspiration collection
                fragment = new GetTheLookFragment();
                break;
            case 10:
                // link, fall through
            case 11:
                // iframe
                fragment = new WebViewFragment();
                break;
            default:
                break;
        }

        return fragment;
    }

    /**
     * Exact, case-sensitive match on the node target. "tutorial" and unknown codes return null.
     */
    private Fragment createFragmentForTarget(String t, Context context) {
        Fragment result = null;

        // A null target throws NullPointerException from the string switch.
        switch (t) {
            case "home":
                result = new HomePageFragment();
                break;
            case "basket":
                result = new BasketFragment();
                break;
            case "wishlist":
                result = new WishlistFragment();
                break;
            case "storefinder":
                result = new StoreLocatorFragment();
                break;
            case "accountmanager":
                // Signed-in users get the account screen and others get the login dialog; on
                // phones the dialog is also told it was not opened from checkout.
                Boolean isLoggedIn = CustomerApplication.getInstance().isLoggedIn();
                if (isLoggedIn) {
                    result = new CustomerAccountFragment();
                } else {
                    if (DeviceUtil.isTablet(context)) {
                        result = new LoginDialogFragment();
                    } else {
                        result = new LoginDialogFragment();
                        ((LoginDialogFragment) result).setFromCheckout(false);
                    }
                }
                break;
            case "socialwall":
                result = new SocialWallFragment();
                break;
            case "tutorial":
                break;
            case "settings":
                result = new SettingsFragment();
                break;
            case "faceOfJD":
                result = new FaceHomeFragment();
                break;
            case "faceofjd2016":
                result = new FaceHomeFragment();
                break;
            default:
                break;
        }

        return result;
    }

    public Parcelable getSavedState() {
        return savedState;
    }

    /**
     * Only stored here for callers to read back; nothing in this class uses it.
     */
    public void setSavedState(Parcelable savedState) {
        this.savedState = savedState;
    }
}
