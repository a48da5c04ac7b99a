/*
 * Stand-in for the container's LocalBinding annotation (org.jboss.ejb3:jboss-ejb3-ext-api 1.x, whose
 * parent POM Maven Central does not serve): the JNDI name under which a bean's local view is bound.
 * LlamadorValidacion reads it at run time.
 */
package org.jboss.ejb3.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LocalBinding {
    String jndiBinding();
}
