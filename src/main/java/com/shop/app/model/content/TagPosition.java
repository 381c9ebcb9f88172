/*
 * Arrow placements that Inspiration.parsePosition can return, with none for anything it does not
 * recognise.
 */
package com.shop.app.model.content;

public enum TagPosition {
    topLeft,
    topCenter,
    topRight,
    bottomLeft,
    bottomCenter,
    bottomRight,
    leftTop,
    leftMiddle,
    leftBottom,
    rightTop,
    rightMiddle,
    rightBottom,
    none
}
