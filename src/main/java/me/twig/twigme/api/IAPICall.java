/*
 * Callback that receives the outcome of an API call as one result object.
 */
package me.twig.twigme.api;

public interface IAPICall {
    void response(TwigmeAPI.CallResult result);
}
