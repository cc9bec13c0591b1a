package com.alvivel.livemotion.myPonto;

import java.io.Serializable;

/**
 * A point of a project. An anchor (fixo) holds the pixels around it still; a motion point moves
 * its pixels from (x, y) towards its destination, which starts at (x, y).
 */
public class Ponto implements Serializable {
    private long id = -1;
    private float x, y;
    private float destX, destY;
    private boolean fixo;

    public Ponto(float x, float y, boolean fixo) {
        this.x = x;
        this.y = y;
        this.destX = x;
        this.destY = y;
        this.fixo = fixo;
    }

    public Ponto(Ponto other) {
        this(other.x, other.y, other.fixo);
        this.id = other.id;
        setDestination(other.destX, other.destY);
    }

    public void setDestination(float x, float y) {
        destX = x;
        destY = y;
    }

    public float distanceTo(Ponto o) {
        return (float) Math.hypot(x - o.x, y - o.y);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getDestX() {
        return destX;
    }

    public float getDestY() {
        return destY;
    }

    public boolean isFixo() {
        return fixo;
    }
}
