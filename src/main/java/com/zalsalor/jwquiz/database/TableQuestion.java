/*
 * Models one quiz question with four answers and the order in which they are shown. _answers keeps
 * the stored order, _random_answers_index maps each shown position to a stored index, and
 * _random_answers holds the texts in shown order. randomizeAnswers or the setRandomAnswer methods
 * must run after the answers are set, because they copy the texts at that moment. The correct and
 * chosen answers are positions compared by hasAnsweredCorrect, and prepareForJSON flattens a list
 * of questions into maps of ids and positions.
 */
package com.zalsalor.jwquiz.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TableQuestion {
    private Long _id;
    private Long _question_id;
    private Long _round_id = 0L;
    private int _level_id;
    private String _question;
    private String[] _answers = new String[4];
    private String[] _random_answers = new String[4];
    private int _correct_answer;
    private int _my_answer;
    private boolean _answered = false;
    /**
     * Identity mapping until shuffled, so shown position i initially maps to stored answer i.
     */
    private int[] _random_answers_index = {0,1,2,3};

    public TableQuestion() {

    }

    /**
     * Fills only the four stored answers; the shown texts stay null until randomizeAnswers or a
     * setRandomAnswer call.
     */
    public TableQuestion(Long id, Long question_id, String question, String answer_1,
                         String answer_2, String answer_3, String answer_4) {
        setId(id);
        setQuestionId(question_id);
        setQuestion(question);
        setAnswer(0, answer_1);
        setAnswer(1, answer_2);
        setAnswer(2, answer_3);
        setAnswer(3, answer_4);
    }

    public void setId(Long id) {
        _id = id;
    }

    public Long getId() {
        return _id;
    }

    public void setQuestionId(Long id) {
        _question_id = id;
    }

    public Long getQuestionId() {
        return _question_id;
    }

    public void setRoundId(Long id) {
        _round_id = id;
    }

    public Long getRoundId() {
        return _round_id;
    }

    public void setLevel(int level) {
        _level_id = level;
    }

    public int getLevel() {
        return _level_id;
    }

    public void setQuestion(String question) {
        _question = question;
    }

    public String getQuestion() {
        return _question;
    }

    public void setAnswers(String answer_1, String answer_2, String answer_3, String answer_4){
        _answers = new String[4];
        _answers[0] = answer_1;
        _answers[1] = answer_2;
        _answers[2] = answer_3;
        _answers[3] = answer_4;
    }

    /**
     * Index must be 0 to 3 or the array access throws; an answer changed after shuffling does not
     * appear in _random_answers until the order is set again.
     */
    public void setAnswer(int index, String answer){
        _answers[index] = answer;
    }

    public String getAnswer(int index){
        return _answers[index];
    }

    public void setMyAnswer(int answer) {
        _my_answer = answer;
    }

    public int getMyAnswer() {
        return _my_answer;
    }

    /**
     * Each argument is a stored answer index from 0 to 3; the texts are copied immediately and
     * _correct_answer is left unchanged.
     */
    public void setRandomAnswerIndices(int index_1, int index_2, int index_3, int index_4) {
        _random_answers_index = new int[4];
        _random_answers_index[0] = index_1;
        _random_answers_index[1] = index_2;
        _random_answers_index[2] = index_3;
        _random_answers_index[3] = index_4;

        _random_answers[0] = _answers[index_1];
        _random_answers[1] = _answers[index_2];
        _random_answers[2] = _answers[index_3];
        _random_answers[3] = _answers[index_4];
    }

    public void setRandomAnswer(int index, int value) {
        _random_answers_index[index] = value;
        _random_answers[index] = _answers[value];
    }

    public String getRandomAnswer(int index){
        return _random_answers[index];
    }

    public void setCorrectAnswer(int index) {
        _correct_answer = index;
    }

    public int getCorrectAnswer() {
        return _correct_answer;
    }

    /**
     * Both values must use the same scale, which after randomizeAnswers is shown positions;
     * _my_answer defaults to 0, so an unset choice matches a correct answer at position 0.
     */
    public boolean hasAnsweredCorrect() {
        return (_correct_answer == _my_answer);
    }

    public void setAnswered(boolean answered) {
        _answered = answered;
    }

    public boolean hasAnswered() {
        return _answered;
    }

    public void randomizeAnswers() {
        _random_answers = new String[4];
        _random_answers_index = new int[]{0,1,2,3};

        // The correct answer starts at index 0 and is followed through the swaps
        int correct_index = 0;

        for(int i=0; i<_answers.length; i++){
            // Swaps position i with any position, including itself. With picks 2, 3, 0, 3,
            // [0,1,2,3] becomes [2,1,0,3], then [2,3,0,1], then [0,3,2,1], then stays the same,
            // while correct_index goes 2, 2, 0, 0, so stored answer 0 is shown first.
            int random_index = new Random().nextInt(_answers.length);
            int temp = _random_answers_index[i];

            _random_answers_index[i] = _random_answers_index[random_index];
            _random_answers_index[random_index] = temp;

            // If the tracked answer sits at either swapped position it moves to the other one, so
            // after the loop _random_answers_index[correct_index] is 0.
            if(correct_index == i){
                correct_index = random_index;
            } else {
                if (correct_index == random_index) {
                    correct_index = i;
                }
            }
        }

        _random_answers[0] = _answers[_random_answers_index[0]];
        _random_answers[1] = _answers[_random_answers_index[1]];
        _random_answers[2] = _answers[_random_answers_index[2]];
        _random_answers[3] = _answers[_random_answers_index[3]];
        _correct_answer = correct_index;
    }

    public Integer getRandomAnswerIndex(int index) {
        return _random_answers_index[index];
    }

    /**
     * Produces one map per question in list order, and an empty list gives an empty result. The
     * answerN_pos keys record which stored answer was shown at each position, which is enough to
     * rebuild the shown order; null ids are stored as null values.
     */
    public static ArrayList<HashMap<String, Long>> prepareForJSON(ArrayList<TableQuestion> questions) {
        ArrayList<HashMap<String, Long>> json = new ArrayList<>();

        for(int i=0; i<questions.size(); i++){
            HashMap<String, Long> temp_question = new HashMap<>();
            temp_question.put("rq_id", questions.get(i).getId());
            temp_question.put("question_id", questions.get(i).getQuestionId());
            temp_question.put("answer_pos", (long) questions.get(i).getMyAnswer());
            temp_question.put("correct_pos", (long) questions.get(i).getCorrectAnswer());
            temp_question.put("answer1_pos", (long) questions.get(i).getRandomAnswerIndex(0));
            temp_question.put("answer2_pos", (long) questions.get(i).getRandomAnswerIndex(1));
            temp_question.put("answer3_pos", (long) questions.get(i).getRandomAnswerIndex(2));
            temp_question.put("answer4_pos", (long) questions.get(i).getRandomAnswerIndex(3));
            json.add(temp_question);
        }

        return json;
    }
}
