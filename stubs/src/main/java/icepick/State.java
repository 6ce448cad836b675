/*
 * Stand-in (stubs/) for icepick.State of the icepick library (not served): marks a field that the
 * class's <Name>$$Icepick injector saves to and restores from the instance-state Bundle.
 */
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface State {
}
