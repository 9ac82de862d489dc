/*
 * Plain holder for one review question with its answer and rating.
 */
package com.syrefen.towniemeeting.models;

public class ReviewQuestion {

    public int questionId;
    public String text;
    public String answerText;
    public int rating;
    public int type;
}
