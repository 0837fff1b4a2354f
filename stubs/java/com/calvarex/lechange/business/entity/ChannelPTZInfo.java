/*
 * Stand-in for the Lechange open-platform demo's business layer (com.calvarex.lechange.business),
 * which is not served: one pan-tilt-zoom command for a channel, sent by Business.AsynControlPtz.
 */
package com.calvarex.lechange.business.entity;

public class ChannelPTZInfo {

    public enum Operation {
        Move, Stop
    }

    public enum Direction {
        Up, Down, Left, Right, ZoomIn, ZoomOut
    }

    /**
     * How long one move lasts: Short is one step of a held key, Long a long press.
     */
    public enum Duration {
        Short, Long
    }

    private final Operation operation;
    private final Direction direction;
    private Duration duration = Duration.Short;

    /**
     * direction may be null, e.g. for Stop.
     */
    public ChannelPTZInfo(Operation operation, Direction direction) {
        this.operation = operation;
        this.direction = direction;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public Operation getOperation() {
        return operation;
    }

    public Direction getDirection() {
        return direction;
    }

    public Duration getDuration() {
        return duration;
    }
}
