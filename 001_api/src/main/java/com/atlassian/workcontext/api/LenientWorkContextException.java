package com.atlassian.workcontext.api;

import com.atlassian.annotations.Internal;

/**
 * Used to get the stack trace on lenient mode errors - we aren't throwing this
 */
@Internal
class LenientWorkContextException extends Exception
{
}
