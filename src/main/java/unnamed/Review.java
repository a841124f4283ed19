/*
 * Holds a review's text and star count with getters and setters; toString also prints the company
 * field.
 */
package unnamed;

public class Review
{

    private String review;
    private int stars;
    private String company;

    public String getReview() {
        return review;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setReview(String review) {
        this.review = review;
    }

    @Override
    public String toString() {
        return "Review [review=" + review + ", numberOfStars=" + stars + ", company=" + company + "]";
    }
}
