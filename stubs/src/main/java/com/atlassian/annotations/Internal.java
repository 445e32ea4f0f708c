package com.atlassian.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside annotation of this name, written from how this project uses it: marks a type as internal.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface Internal
{
}
