// Stand-in for a renderer's callback that knows its renderer.
package callbacks

class RendererCallback(val renderer: Any)
