package com.renlalio.eji.tre;

/**
 * Start and end position of a tag.
 */
class TagPosition
{
    public int startPos;
    public int endPos;
}
