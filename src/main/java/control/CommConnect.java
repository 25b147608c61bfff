/*
 * Declares an empty public class in the control package, without members.
 */
package control;

public class CommConnect
{
}
