/*
 * A node of a tree that holds display and target data fixed at construction. It also has a mutable
 * selected flag and an ordered list of children added through addChild.
 */
package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TreeNode {
    /**
     * type and level are stored as given, and the class sets no range for them.
     */
    private int type;
    private int level;
    private boolean leaf;
    private boolean selected;
    private String icon;
    private String title;
    private String target;
    private String label;
    private String name;
    private List<TreeNode> children;
    private JSONObject filters;

    /**
     * The argument order differs from the field order, with title first and label second. selected
     * starts false and children starts empty.
     */
    public TreeNode(String title, String label, int type, String name, String target, int level, boolean leaf, String icon, JSONObject filters){
        this.label = label;
        this.name = name;
        this.type = type;
        this.level = level;
        this.leaf = leaf;
        this.icon = icon;
        this.title = title;
        this.target = target;
        selected = false;
        children = new ArrayList<>();
        this.filters = filters;
    }

    public int getType(){
        return type;
    }

    public boolean isLeaf(){
        return leaf;
    }

    public boolean isSelected(){
        return selected;
    }

    public void setSelected(boolean value){
        selected = value;
    }

    public void addChild(TreeNode child){
        children.add(child);
    }

    public int getChildCount(){
        return children.size();
    }

    /**
     * Returns the live list, so changes made through it affect this node.
     */
    public List<TreeNode> getChildren(){
        return children;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getChildCount() minus 1.
     */
    public TreeNode getChild(int index){
        return children.get(index);
    }

    public int getLevel(){
        return level;
    }

    public String getTitle(){
        return title;
    }

    public String getTarget(){
        return target;
    }

    public JSONObject getFilters(){
        return filters;
    }
}
