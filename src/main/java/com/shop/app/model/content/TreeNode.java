package com.shop.app.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A node of a tree. Children are kept in insertion order, and selected always starts false.
 */
public class TreeNode {
    private int depth;
    private int index;
    private boolean visible;
    private boolean selected;
    private String path;
    private String title;
    private String code;
    private String label;
    private String key;
    private List<TreeNode> children;
    private JSONObject source;

    public TreeNode(String title, String label, int depth, String key, String code, int index, boolean visible, String path, JSONObject source){
        this.label = label;
        this.key = key;
        this.depth = depth;
        this.index = index;
        this.visible = visible;
        this.path = path;
        this.title = title;
        this.code = code;
        selected = false;
        children = new ArrayList<>();
        this.source = source;
    }

    public int getDepth(){
        return depth;
    }

    public boolean isVisible(){
        return visible;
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
     * Returns the live list, so changes made through it change this node's children directly.
     */
    public List<TreeNode> getChildren(){
        return children;
    }

    /**
     * Throws IndexOutOfBoundsException when index is outside 0 to getChildCount() - 1.
     */
    public TreeNode getChild(int index){
        return children.get(index);
    }

    public int getIndex(){
        return index;
    }

    public String getTitle(){
        return title;
    }

    public String getCode(){
        return code;
    }

    public JSONObject getSource(){
        return source;
    }
}
