/*
 * Stand-in for the host platform's panel sides of a split container.
 */
package kd.bos.form.control;

public enum SplitDirection {
    right
}
