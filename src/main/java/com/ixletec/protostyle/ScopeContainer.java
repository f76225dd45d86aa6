/*
 * Element type that exposes one expression scope through getScope and an array of scopes through
 * getScopes.
 */
package com.ixletec.protostyle;

import com.ixletec.protostyle.element.ProtostyleElement;
import com.ixletec.protostyle.expression.machine.scope.PXExpressionScope;

public interface ScopeContainer extends ProtostyleElement
{
    public PXExpressionScope getScope();

    public PXExpressionScope[] getScopes();
}
