package journeymap.client.api.model;

/**
 * Stand-in for JourneyMap's ShapeProperties: fill and stroke style.
 */
public class ShapeProperties {
    private int fillColor;
    private float fillOpacity;
    private int strokeColor;
    private float strokeOpacity;
    private float strokeWidth;

    public ShapeProperties setFillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public ShapeProperties setFillOpacity(float fillOpacity) {
        this.fillOpacity = fillOpacity;
        return this;
    }

    public ShapeProperties setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    public ShapeProperties setStrokeOpacity(float strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
        return this;
    }

    public ShapeProperties setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    @Override
    public String toString() {
        return String.format("fill=#%06X/%s stroke=#%06X/%s/%s", fillColor, fillOpacity, strokeColor, strokeOpacity, strokeWidth);
    }
}
