/**
 * Makes fields, return values and parameters in this package non-null unless annotated otherwise.
 */
@FieldsAreNonnullByDefault
@ReturnValuesAreNonnullByDefault
@ParametersAreNonnullByDefault
package com.atlassian.workcontext.api;

import com.atlassian.annotations.nonnull.FieldsAreNonnullByDefault;
import com.atlassian.annotations.nonnull.ReturnValuesAreNonnullByDefault;

import javax.annotation.ParametersAreNonnullByDefault;
