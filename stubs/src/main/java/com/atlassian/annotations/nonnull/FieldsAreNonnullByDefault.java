package com.atlassian.annotations.nonnull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the outside annotation of this name, written from how this project uses it: fields in the annotated package are non-null unless marked otherwise.
 */
@Target({ElementType.TYPE, ElementType.PACKAGE})
public @interface FieldsAreNonnullByDefault
{
}
