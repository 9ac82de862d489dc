/*
 * Loads review questions for one course, or for the event when the course lookup yields null,
 * shows them as a form and posts the answers as an XML string. onCreate resolves the course from
 * CoursesDatabase, then onViewCreated checks a SharedPreferences flag and either shows the
 * thank-you state or calls getEvaluation. getEvaluation fills the shared sections list and, in
 * onFinish, calls setupEvaluation to build the views. Their listeners write picker positions and
 * typed text back into that list through updateRating and updateText. submitReview then reads the
 * list and posts it, and on success setReviewSubmitted stores the flag that skips the form next
 * time.
 */
package com.syrefen.towniemeeting.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.syrefen.towniemeeting.R;
import com.syrefen.towniemeeting.database.CoursesDatabase;
import com.syrefen.towniemeeting.models.Course;
import com.syrefen.towniemeeting.models.ReviewQuestion;
import com.syrefen.towniemeeting.models.Section;
import com.syrefen.towniemeeting.utils.HtmlUtility;
import com.syrefen.towniemeeting.utils.JsonUtility;
import com.syrefen.towniemeeting.utils.RestClient;
import com.syrefen.towniemeeting.utils.RestClientResponseHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the review questions for a course, or for the event when no course is given,
 * and submits the answers.
 * Use the {@link ReviewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ReviewFragment extends Fragment {
    /**
     * Argument key for the course id; onCreate reads it with "-1" as the default.
     */
    public static final String ARG_COURSE_ID = "param1";

    /**
     * Null selects the event review: the request flags, preference keys, courseID parameter and
     * thank-you text all branch on it.
     */
    private Course course;
    /**
     * Shared state: getEvaluation fills it, setupEvaluation renders it, the view listeners change
     * answers in place and submitReview reads them. After a successful load, its last entry is the
     * catch-all section with id 0.
     */
    private ArrayList<Section> sections = new ArrayList<>();
    /**
     * At most one dialog at a time: setStatusDialog reuses a live one and closeDialog sets this
     * back to null.
     */
    private ProgressDialog statusDialog;

    private ViewGroup sectionsGroup;
    private Button submitButton;
    private TextView emptyView;

    public ReviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param courseId The course to review, or "-1" for the event review.
     * @return A new instance of fragment ReviewFragment.
     */
    public static ReviewFragment newInstance(String courseId) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COURSE_ID, courseId);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        CoursesDatabase coursesDatabase = new CoursesDatabase(getActivity());

        // Falls back to "-1" when the fragment was built without arguments or without the key.
        String courseId = "-1";
        if (getArguments() != null) {
            courseId = getArguments().getString(ARG_COURSE_ID, "-1");
        }

        course = coursesDatabase.getCourse(courseId);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_review, container, false);

        sectionsGroup = (ViewGroup)rootView.findViewById(R.id.ReviewSections);

        submitButton = (Button) rootView.findViewById(R.id.ReviewSubmitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview();
            }
        });

        emptyView = (TextView)rootView.findViewById(R.id.emptyView);
        // setReviewSubmitted replaces this text with a thank-you message when the review is
        // already done.
        emptyView.setText("No Review Questions Found");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

        // Must match the keys written in setReviewSubmitted. For example, course id "42" gives
        // "event_course_42_review_submitted", while the event review uses
        // "event_review_submitted".
        boolean isSubmitted = settings.getBoolean(course == null ? "event_review_submitted" : String.format("event_course_%s_review_submitted", course.courseId), false);

        if (isSubmitted) {
            setReviewSubmitted();
        } else {
            getEvaluation();
        }
    }

    public void getEvaluation() {
        Log.d("Townie", "Get Evaluation: " + (course == null ? "Event" : "Course"));
        RequestParams params = new RequestParams();
        // Sent as the string "true" or "false", not as a boolean.
        params.put("isCourse", course == null ? "false" : "true");

        RestClient client = new RestClient(getActivity());

        // Shown before the request starts; onFinish closes it one second after the reply.
        setStatusDialog(null, "Getting Review Questions");

        client.get("jTownieMeetingGetEvaluationQuestions", params, new RestClientResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                // The reply can arrive after the fragment has left its activity; parsing is then
                // skipped.
                if (getActivity() == null) {
                    return;
                }

                // A view made again fetches the questions again: start from none.
                sections.clear();

                JsonArray sectionsArray = response.getAsJsonArray("Sections");

                if (sectionsArray == null || sectionsArray.size() <=0) {
                    Log.d("TownieMeeting", "Sections Array is null");
                } else {
                    for (int i = 0; i < sectionsArray.size(); i++) {
                        // Each section row is an array of id then title; a missing id becomes -1.
                        JsonArray fields = sectionsArray.get(i).getAsJsonArray();
                        Section sec = new Section();
                        sec.sectionId = JsonUtility.parseInt(fields, 0, -1);
                        sec.title = JsonUtility.parseHtml(fields, 1);
                        sec.order = 0;

                        sec.items = new ArrayList<>();

                        sections.add(sec);
                    }
                }

                // Catch-all section for questions without a section
                Section emptySection = new Section();
                // Questions whose section field is 0 land here. The empty title means
                // setupEvaluation shows no header for it, and adding it last puts it below the
                // server sections.
                emptySection.sectionId = 0;
                emptySection.title = "";
                emptySection.order = 0;

                emptySection.items = new ArrayList<>();


                sections.add(emptySection);


                JsonArray questionsArray = response.getAsJsonArray("Questions");

                if (questionsArray == null || questionsArray.size() <= 0) {
                    Log.d("TownieMeeting", "Questions Array is null");
                } else {
                    for (int i = 0; i < questionsArray.size(); i++) {
                        JsonArray fields = questionsArray.get(i).getAsJsonArray();
                        ReviewQuestion question = new ReviewQuestion();
                        question.questionId = JsonUtility.parseInt(fields, 0);
                        question.text = JsonUtility.parseHtml(fields, 1);
                        question.type = JsonUtility.parseInt(fields, 2);
                        question.rating = 0;
                        question.answerText = "";

                        // A question row is id, text, type, section id. The question joins every
                        // section with that id, so one whose section id matches none is neither
                        // shown nor submitted.
                        int sectionId = JsonUtility.parseInt(fields, 3);

                        for (Section section : sections) {
                            if (section.sectionId == sectionId) {
                                section.items.add(question);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure() {
                Log.d("Townie", "Get Evaluation Failed");
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // This runs in onFinish, so the view is rebuilt after both success and failure.
                // After a failure the list may be empty and the submit button stays hidden. A
                // fragment detached meanwhile has nothing left to show.
                if (getActivity() != null) {
                    setupEvaluation();
                }

                dismissStatusDialog(true);
            }
        });
    }

    private void setupEvaluation() {
        // Clears earlier views so a second load does not show each question twice.
        sectionsGroup.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // After a failed first load the list is empty, and the submit button is left as the layout
        // set it.
        if (sections.size() > 0) {
            for (Section section : sections) {
                // Sections with no questions get no view, so no bare headers appear.
                if (section.items.size() > 0) {
                    View sectionView = inflater.inflate(R.layout.view_review_section, null);

                    if (!section.title.isEmpty()) {
                        TextView titleText = (TextView) sectionView.findViewById(R.id.ReviewSectionTitle);
                        titleText.setText(section.title);
                        titleText.setVisibility(View.VISIBLE);

                    }

                    // The listeners find their question by section id and position, so items must
                    // keep their order once the views exist.
                    final int sectionId = section.sectionId;

                    ViewGroup questionGroup = (ViewGroup) sectionView.findViewById(R.id.ReviewQuestions);


                    for (int i = 0; i < section.items.size(); i++) {
                        final int index = i;

                        final ReviewQuestion item = (ReviewQuestion) section.items.get(i);

                        // Type 3 questions take free text, the others a rating from a picker
                        View reviewQuestion = inflater.inflate(item.type == 3 ? R.layout.view_review_question_type_3 : R.layout.view_review_question_type_1_2, null);

                        TextView questionText = (TextView) reviewQuestion.findViewById(R.id.ReviewQuestionText);
                        questionText.setText(item.text);

                        if (item.type != 3) {

                            final Spinner responsePicker = (Spinner) reviewQuestion.findViewById(R.id.ReviewQuestionPicker);

                            responsePicker.setTag(i);

                            // Type 1 uses the first response list; any other non-text type uses
                            // the type 2 list.
                            final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), item.type == 1 ? R.array.reviewtype1responselist : R.array.reviewtype2responselist, android.R.layout.simple_spinner_item);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            responsePicker.setAdapter(adapter);
                            final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The picker position is stored as the rating itself, so
                                    // position 3 is later sent as answer "3".
                                    updateRating(sectionId, index, position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            };

                            // Restore the selection before attaching the listener
                            responsePicker.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A new question has rating 0, so the picker opens on its
                                    // first entry, which submitReview counts as unanswered.
                                    responsePicker.setSelection(item.rating);
                                    responsePicker.setOnItemSelectedListener(listener);
                                }
                            });

                        } else {
                            final EditText editText = (EditText) reviewQuestion.findViewById(R.id.ReviewQuestionEditText);

                            editText.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Stores the whole current text on each edit, so the last edit
                                    // wins.
                                    updateText(sectionId, index, editText.getText().toString());
                                }
                            });
                        }

                        questionGroup.addView(reviewQuestion);
                    }

                    sectionsGroup.addView(sectionView);
                }
            }

            // The button appears only once there are questions to answer.
            submitButton.setVisibility(sectionsGroup.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the question by section id, then by its position in that section, and sets the
     * rating on each section carrying that id.
     */
    private void updateRating(int sectionId, int index, int rating) {
        for (Section section : sections) {
            if (section.sectionId == sectionId) {
                ReviewQuestion question = (ReviewQuestion) section.items.get(index);
                question.rating= rating;
            }
        }
    }

    /**
     * Same lookup as updateRating, but stores free text for type 3 questions.
     */
    private void updateText(int sectionId, int index, String text) {
        for (Section section : sections) {
            if (section.sectionId == sectionId) {
                ReviewQuestion question = (ReviewQuestion) section.items.get(index);
                question.answerText = text;
            }
        }
    }

    private void submitReview() {
        // One rating question left at position 0 blocks the whole submission; text questions never
        // block it.
        boolean allQuestionsAnswered = true;

        String answersXML = "<eval>";

        for (Section section : sections) {
            for (int i = 0; i < section.items.size(); i++) {
                ReviewQuestion question = (ReviewQuestion) section.items.get(i);

                // Only the flag decides the outcome, so the remaining items of this section need
                // no check once one fails.
                if (question.type != 3 && question.rating <= 0) {
                    allQuestionsAnswered = false;
                    break;
                } else if (question.type == 3 && !question.answerText.isEmpty()) {
                        // The ampersand is escaped before quotes so the "&quot;" added next is not
                        // escaped again. For example, a"&b becomes a"&amp;b, then a&quot;&amp;b.
                        answersXML += String.format("<item id=\"%s\" answer=\"%s\" />", question.questionId, question.answerText.replace("&", "&amp;").replace("\"", "&quot;"));
                } else if (question.rating > 0 && question.rating < 6) {
                    answersXML += String.format("<item id=\"%s\" answer=\"%s\" />", question.questionId, question.rating);
                }
            }
        }

        if (!allQuestionsAnswered) {
            Toast.makeText(getActivity(), "All questions must be answered. If a question does not apply to you, select Not Applicable.", Toast.LENGTH_LONG).show();
        } else {
            // The closing tag is added only when the answers are actually sent.
            answersXML += "</eval>";

            SharedPreferences settings = getActivity().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);

            RequestParams params = new RequestParams();
            // The event review sends course id "0".
            params.put("courseID", course == null ? "0" : course.courseId);
            // Locale.US keeps the digits ASCII whatever the device locale; the event id falls back
            // to 0 when none is stored.
            params.put("eventID", String.format(Locale.US, "%d", settings.getInt("event_id", 0)));

            // The whole document, tags included, goes through HtmlUtility.EncodeLTGT before it
            // becomes a request parameter.
            params.put("answersXML", HtmlUtility.EncodeLTGT(answersXML));

            // The reply may come after the fragment is detached.
            final Context context = getActivity();
            RestClient client = new RestClient(getActivity());

            setStatusDialog(null, "Submitting Review");

            client.post("jTownieMeetingInsertEvaluation", params, new RestClientResponseHandler() {
                @Override
                public void onSuccess(JsonObject response) {
                    // Switches the view to the thank-you state and stores the flag that
                    // onViewCreated checks on the next visit.
                    setReviewSubmitted();
                }

                @Override
                public void onFailure() {
                    Log.d("Townie", "Insert Evaluation Failed");

                    Toast.makeText(context, "There was a problem submitting your review. Please try again later.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                    // Closed at once here, unlike the one-second delay after loading questions.
                    dismissStatusDialog(false);
                }
            });
        }
    }

    private void setReviewSubmitted() {
        // Reached both from onViewCreated, when the flag is already set, and after a successful
        // submit.
        sectionsGroup.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);

        // The view's context, as the submit reply may come after the fragment is detached.
        SharedPreferences settings = emptyView.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (course == null) {
            editor.putBoolean("event_review_submitted", true);
        } else {
            editor.putBoolean(String.format("event_course_%s_review_submitted", course.courseId), true);
        }

        // commit writes the flag synchronously, so a view made right after this already sees it as
        // set.
        editor.commit();

        // The message uses the same course null check as the preference key above.
        emptyView.setText(String.format("Thank you for submitting your review for %s.", course == null ? "this years event" : "this course"));
    }
    /**
     * With delayed true the dialog stays up for one more second after loading; with false it
     * closes at once.
     */
    public void dismissStatusDialog(boolean delayed) {
        if (!delayed) {
            closeDialog();
        } else {
            // new Handler() binds to the calling thread's Looper, so the close runs on that thread
            // after 1000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    closeDialog();
                }
            }, 1 * 1000);
        }
    }

    /**
     * Nulling the field lets the next setStatusDialog create a fresh dialog instead of updating a
     * closed one.
     */
    private void closeDialog() {
        if (statusDialog != null) {
            statusDialog.dismiss();
            statusDialog = null;
        }
    }

    public void setStatusDialog(String title, String text) {
        // A dialog that is still open only gets its message replaced, so back-to-back calls never
        // stack two dialogs.
        if (statusDialog != null) {
            statusDialog.setMessage(text);
        } else {
            // Indeterminate and not cancelable, so the user cannot close it; only closeDialog
            // does.
            statusDialog = ProgressDialog.show(getActivity(), title, text, true, false);
        }
    }

}
