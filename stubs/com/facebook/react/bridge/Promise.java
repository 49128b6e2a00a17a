// Stand-in for React Native, which is not served here and whose JavaScript engine cannot run here:
// the result that a native method hands back to JavaScript.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
